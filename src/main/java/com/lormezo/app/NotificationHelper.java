/*
 * Creates the app's four notification channels and posts the bedtime notifications: an
 * informational T-15 reminder, a persistent high-priority T-10 ritual notification with a
 * full-screen intent, and test copies of both. Each show method first calls ensureChannels so its
 * channel exists, builds on the shared base builder, and posts under a fixed ID, so a repeat
 * replaces the earlier notification. cancel and cancelAll remove notifications by those same IDs.
 * Taps open ReminderActivity, TakeoverPromptActivity or SettingsActivity through immutable
 * PendingIntents with distinct request codes, so the intents do not overwrite each other.
 */
package com.lormezo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.net.Uri;

public final class NotificationHelper {
    /**
     * Android keeps a channel's importance and behaviour once the channel is created, so edits to
     * the settings below reach only devices where that ID does not exist yet.
     */
    public static final String CHANNEL_REMINDER = "sleep_reminder_v1";
    public static final String CHANNEL_INFO = "sleep_info_v1";
    public static final String CHANNEL_GUARD = "sleep_guard_v1";
    public static final String CHANNEL_RITUAL = "sleep_ritual_v1";
    /**
     * Posting again with the same ID replaces the notification; cancel uses the same IDs.
     */
    public static final int ID_REMINDER = 7101;
    public static final int ID_RITUAL = 7102;
    public static final int ID_TEST_REMINDER = 7103;
    public static final int ID_TEST_TAKEOVER = 7104;
    public static final int ID_GUARD = 7105;

    private NotificationHelper() {}

    /**
     * Each channel is created only when getNotificationChannel returns null, so repeated calls are
     * harmless and leave existing channels, including the user's changes, untouched.
     */
    public static void ensureChannels(Context c) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // One sound URI, built from the package name and the raw resource ID, is shared by every
        // channel except the guard channel.
        Uri sound = Uri.parse("android.resource://" + c.getPackageName() + "/" + R.raw.chime);
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        if (nm.getNotificationChannel(CHANNEL_REMINDER) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_REMINDER, c.getString(R.string.channel_reminder), NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription(c.getString(R.string.channel_reminder_desc));
            ch.setSound(sound, attrs);
            ch.enableVibration(true);
            // Vibration starts at once: buzz 180 ms, pause 120 ms, buzz 180 ms.
            ch.setVibrationPattern(new long[]{0, 180, 120, 180});
            ch.setLightColor(Ui.AMBER);
            ch.enableLights(true);
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(ch);
        }
        if (nm.getNotificationChannel(CHANNEL_INFO) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_INFO, "睡前信息提醒", NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("T-15 的普通信息通知，只在通知中心提醒，不弹全屏");
            ch.setSound(sound, attrs);
            ch.enableVibration(false);
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(ch);
        }
        // Silent, low-importance channel for the guard notification.
        if (nm.getNotificationChannel(CHANNEL_GUARD) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_GUARD, "睡前守护", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("T-15 到 T-10 之间保持 5 分钟守护，确保弹窗不被后台清理");
            ch.setSound(null, null);
            ch.enableVibration(false);
            nm.createNotificationChannel(ch);
        }
        if (nm.getNotificationChannel(CHANNEL_RITUAL) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_RITUAL, c.getString(R.string.channel_ritual), NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription(c.getString(R.string.channel_ritual_desc));
            ch.setSound(sound, attrs);
            ch.enableVibration(true);
            ch.setVibrationPattern(new long[]{0, 220, 120, 220});
            ch.setLightColor(Ui.AMBER);
            ch.enableLights(true);
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(ch);
        }
    }

    /**
     * Returns true only when the channel exists and the user has set it to IMPORTANCE_NONE; a
     * missing manager or a missing channel counts as not blocked.
     */
    public static boolean isChannelBlocked(Context c, String cid) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return false;
        NotificationChannel ch = nm.getNotificationChannel(cid);
        return ch != null && ch.getImportance() == NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * The reminder check reads CHANNEL_INFO, which is the channel showReminder posts to.
     */
    public static boolean isReminderChannelBlocked(Context c) { return isChannelBlocked(c, CHANNEL_INFO); }
    public static boolean isRitualChannelBlocked(Context c) { return isChannelBlocked(c, CHANNEL_RITUAL); }

    /**
     * Posts the T-15 notice on CHANNEL_INFO; a tap opens ReminderActivity with the bedtime and a
     * from_notification flag, and the notice auto-cancels.
     */
    public static void showReminder(Context c, int bedtime) {
        ensureChannels(c);
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent, so a
        // later call with a new bedtime replaces the old value.
        PendingIntent ci = PendingIntent.getActivity(c, 7201,
            new Intent(c, ReminderActivity.class).putExtra("bedtime", bedtime).putExtra("from_notification", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = base(c, CHANNEL_INFO, R.drawable.ic_notification)
            .setContentTitle("还有 15 分钟，准备睡觉了")
            .setContentText("今晚 " + Ui.hm(bedtime) + " 入睡。先留 5 分钟自由时间，然后开始睡前仪式。")
            .setStyle(new Notification.BigTextStyle().bigText("今晚 " + Ui.hm(bedtime) + " 入睡。\n先留 5 分钟自由时间，然后安睡吧会提醒你开始睡前仪式。"))
            .setCategory(Notification.CATEGORY_REMINDER)
            .setPriority(Notification.PRIORITY_DEFAULT)
            .setContentIntent(ci)
            .setAutoCancel(true)
            .setOnlyAlertOnce(false);
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(ID_REMINDER, b.build());
    }

    public static void showTakeover(Context c, int bedtime) {
        ensureChannels(c);
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // The first attempt includes the full-screen intent; if notify throws anything, the same
        // ritual notification is posted without it so that one still appears.
        try {
            nm.notify(ID_RITUAL, buildTakeover(c, bedtime, true));
        } catch (Exception e) {
            // Retry without the full-screen intent
            nm.notify(ID_RITUAL, buildTakeover(c, bedtime, false));
        }
    }

    /**
     * The ritual notification is ongoing and does not auto-cancel, so it stays until cancelled by
     * ID_RITUAL. The tap, the action button and the optional full-screen intent share one
     * PendingIntent. The bedtime argument is used only in the text, while the intent's bedtime
     * comes from SleepPrefs in promptPending.
     */
    private static Notification buildTakeover(Context c, int bedtime, boolean fullScreen) {
        PendingIntent ci = promptPending(c, 7203);
        Notification.Builder b = base(c, CHANNEL_RITUAL, R.drawable.ic_notification)
            .setContentTitle("还有 10 分钟，开始睡前仪式")
            .setContentText("点开，按引导做完三步，就可以放下手机了。")
            .setStyle(new Notification.BigTextStyle().bigText("今晚 " + Ui.hm(bedtime) + " 入睡。\n刷牙、上厕所、关灯，然后把手机放下。点开这条通知进入引导。"))
            .setCategory(Notification.CATEGORY_REMINDER)
            .setPriority(Notification.PRIORITY_HIGH)
            .setContentIntent(ci)
            .setAutoCancel(false)
            .setOngoing(true)
            .setOnlyAlertOnce(false)
            .addAction(new Notification.Action.Builder(Icon.createWithResource(c, R.drawable.ic_notification), "打开引导", ci).build());
        if (fullScreen) b.setFullScreenIntent(ci, true);
        return b.build();
    }

    /**
     * Opens SettingsActivity and uses its own ID, so it never replaces a real reminder.
     */
    public static void showTestReminder(Context c, int bedtime) {
        ensureChannels(c);
        PendingIntent ci = PendingIntent.getActivity(c, 7301,
            new Intent(c, SettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = base(c, CHANNEL_INFO, R.drawable.ic_notification)
            .setContentTitle("测试提醒 · 安睡吧已就绪")
            .setContentText("这是一次 10 秒测试。正式提醒会在睡前 15 分钟出现。")
            .setStyle(new Notification.BigTextStyle().bigText("如果你看到这条通知，说明系统可以正常唤醒安睡吧。\n正式提醒只是一条信息通知；10 分钟后会弹窗引导你开始仪式。"))
            .setCategory(Notification.CATEGORY_REMINDER)
            .setPriority(Notification.PRIORITY_DEFAULT)
            .setContentIntent(ci)
            .setAutoCancel(true)
            .setOnlyAlertOnce(false);
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(ID_TEST_REMINDER, b.build());
    }

    /**
     * Unlike the real ritual notification, this one always sets the full-screen intent, uses the
     * alarm category and is not ongoing. Its intent carries preview and test extras along with the
     * bedtime argument.
     */
    public static void showTestTakeover(Context c, int bedtime) {
        ensureChannels(c);
        PendingIntent ci = PendingIntent.getActivity(c, 7302,
            new Intent(c, TakeoverPromptActivity.class).putExtra("preview", true).putExtra("test", true)
                .putExtra("bedtime", bedtime).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = base(c, CHANNEL_RITUAL, R.drawable.ic_notification)
            .setContentTitle("测试 T-10 弹窗")
            .setContentText("点开后会出现「现在开始仪式」引导。正式弹窗在睡前 10 分钟出现。")
            .setStyle(new Notification.BigTextStyle().bigText("如果你看到 T-10 引导页，说明全屏通知/后台弹出链路可用。\n这次只是测试，不会改动今晚的真实闹钟。"))
            .setCategory(Notification.CATEGORY_ALARM)
            .setPriority(Notification.PRIORITY_HIGH)
            .setContentIntent(ci)
            .setFullScreenIntent(ci, true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(false)
            .addAction(new Notification.Action.Builder(Icon.createWithResource(c, R.drawable.ic_notification), "打开测试仪式", ci).build());
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(ID_TEST_TAKEOVER, b.build());
    }

    /**
     * Reads the bedtime from SleepPrefs when the intent is built and marks the launch with
     * from_alarm.
     */
    private static PendingIntent promptPending(Context c, int requestCode) {
        return PendingIntent.getActivity(c, requestCode,
            new Intent(c, TakeoverPromptActivity.class).putExtra("from_alarm", true).putExtra("bedtime", new SleepPrefs(c).bedtimeMinutes()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent windDownPending(Context c, int requestCode, boolean fromAlarm) {
        return PendingIntent.getActivity(c, requestCode,
            new Intent(c, WindDownActivity.class).putExtra("from_alarm", fromAlarm).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Shared builder setup: small icon, AMBER accent, a timestamp taken now, and public visibility
     * so the full content shows on the lock screen.
     */
    private static Notification.Builder base(Context c, String cid, int icon) {
        return new Notification.Builder(c, cid)
            .setSmallIcon(icon)
            .setColor(Ui.AMBER)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .setVisibility(Notification.VISIBILITY_PUBLIC);
    }

    /**
     * Does nothing if the manager is unavailable.
     */
    public static void cancel(Context c, int id) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(id);
    }

    /**
     * Removes the reminder, ritual and both test notifications by ID; ID_GUARD is not cancelled
     * here.
     */
    public static void cancelAll(Context c) { cancel(c, ID_REMINDER); cancel(c, ID_RITUAL); cancel(c, ID_TEST_REMINDER); cancel(c, ID_TEST_TAKEOVER); }
}
