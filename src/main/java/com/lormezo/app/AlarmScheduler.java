/*
 * Turns the stored bedtime into concrete alarm times and arms them through AlarmManager. All times
 * derive from bedtimeForNextCycle: the reminder fires 15 minutes and the takeover 10 minutes
 * before bedtime. Each alarm uses a fixed request code, so scheduling again replaces an alarm and
 * cancelling finds it again. The takeover is armed three ways at the same instant (an exact
 * broadcast, an alarm-clock backup broadcast and an alarm-clock activity start), and AlarmReceiver
 * debounces the duplicate broadcasts. The class also builds the schedule labels shown to the user.
 */
package com.lormezo.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

public final class AlarmScheduler {
    public static final String ACTION_REMINDER = "com.lormezo.app.REMINDER";
    public static final String ACTION_TAKEOVER = "com.lormezo.app.TAKEOVER";
    public static final String ACTION_TAKEOVER_BACKUP = "com.lormezo.app.TAKEOVER_BACKUP";
    public static final String ACTION_TAKEOVER_GUARD = "com.lormezo.app.TAKEOVER_GUARD";
    public static final String ACTION_TEST_REMINDER = "com.lormezo.app.TEST_REMINDER";
    public static final String ACTION_TEST_TAKEOVER = "com.lormezo.app.TEST_TAKEOVER";
    public static final String ACTION_DISMISS = "com.lormezo.app.DISMISS";

    /**
     * Lead times before bedtime. The reminder comes 5 minutes before the takeover.
     */
    public static final long REMINDER_LEAD_MS = 15 * 60_000L;
    public static final long TAKEOVER_LEAD_MS = 10 * 60_000L;

    private AlarmScheduler() {}

    /**
     * Example: bedtime 1350 minutes gives 22:30 today. At 22:15 the takeover (22:20) is still more
     * than 1 s ahead, so tonight is returned. From 22:19:59 onward, or once tonight is marked
     * done, the result rolls to 22:30 tomorrow. The 1 s margin keeps an alarm that is firing right
     * now from selecting its own cycle again.
     */
    public static long bedtimeForNextCycle(Context context) {
        SleepPrefs prefs = new SleepPrefs(context);
        int bedtimeMinutes = prefs.bedtimeMinutes();
        Calendar now = Calendar.getInstance();
        Calendar bedtime = Calendar.getInstance();
        bedtime.set(Calendar.HOUR_OF_DAY, bedtimeMinutes / 60);
        bedtime.set(Calendar.MINUTE, bedtimeMinutes % 60);
        bedtime.set(Calendar.SECOND, 0);
        bedtime.set(Calendar.MILLISECOND, 0);

        // Once tonight has been triggered, schedule tomorrow. If it is still
        // before the lead-time, prepare tonight; otherwise roll forward.
        if (prefs.isTonightDone() || bedtime.getTimeInMillis() - TAKEOVER_LEAD_MS <= now.getTimeInMillis() + 1000) {
            bedtime.add(Calendar.DAY_OF_YEAR, 1);
        }
        return bedtime.getTimeInMillis();
    }

    public static long reminderMillis(Context context) {
        return bedtimeForNextCycle(context) - REMINDER_LEAD_MS;
    }

    public static long takeoverMillis(Context context) {
        return bedtimeForNextCycle(context) - TAKEOVER_LEAD_MS;
    }

    /**
     * The next cycle has always rolled past a takeover that has just happened, so subtracting one
     * day recovers it. Example: bedtime 22:30 at 22:25 gives a next takeover of tomorrow 22:20,
     * and one day earlier that is today 22:20. The window is [22:20, 22:50), so the result is
     * true. Before tonight's takeover, the subtraction lands on yesterday and the result is false.
     */
    public static boolean inTakeoverWindow(Context context) {
        long now = System.currentTimeMillis();
        // The window belongs to the last takeover, one day before the next cycle's.
        Calendar last = Calendar.getInstance();
        last.setTimeInMillis(takeoverMillis(context));
        last.add(Calendar.DAY_OF_YEAR, -1);
        long takeover = last.getTimeInMillis();
        return now >= takeover && now < takeover + 30 * 60_000L;
    }

    public static void scheduleAll(Context context) {
        // Everything is cancelled first, so turning the reminder off leaves no alarms armed.
        cancelAll(context);
        SleepPrefs prefs = new SleepPrefs(context);
        if (!prefs.reminderEnabled()) return;
        long now = System.currentTimeMillis();
        long bedtime = bedtimeForNextCycle(context);
        long reminder = bedtime - REMINDER_LEAD_MS;
        long takeover = bedtime - TAKEOVER_LEAD_MS;
        // Times within 3 s of now are skipped rather than armed. If the reminder time has already
        // passed, the takeover can still be armed.
        if (reminder > now + 3_000L) try { setAlarmClock(context, reminder, reminderIntent(context, bedtime), 2001); } catch (Exception ignored) {}
        if (takeover > now + 3_000L) {
            try { setExact(context, takeover, takeoverIntent(context, bedtime), 2002); } catch (Exception ignored) {}
            try { setAlarmClock(context, takeover, backupIntent(context, bedtime), 2012); } catch (Exception ignored) {}
            // Opens the prompt activity directly at the takeover time.
            try { setAlarmClock(context, takeover, activityPromptIntent(context, bedtime), 2022); } catch (Exception ignored) {}
        }
    }

    /** Schedules only the takeover alarms without rescheduling reminder notifications. */
    public static void scheduleTakeoverOnly(Context context) {
        // There is no cancel and no reminderEnabled check here. Setting an equal PendingIntent
        // replaces the existing alarm, so the three takeover alarms are refreshed in place and the
        // reminder alarm is left untouched.
        long now = System.currentTimeMillis();
        long bedtime = bedtimeForNextCycle(context);
        long takeover = bedtime - TAKEOVER_LEAD_MS;
        if (takeover > now + 3_000L) {
            try { setExact(context, takeover, takeoverIntent(context, bedtime), 2002); } catch (Exception ignored) {}
            try { setAlarmClock(context, takeover, backupIntent(context, bedtime), 2012); } catch (Exception ignored) {}
            try { setAlarmClock(context, takeover, activityPromptIntent(context, bedtime), 2022); } catch (Exception ignored) {}
        }
    }

    public static void scheduleTakeoverIn(Context context, long delayMs) {
        // The delay is floored at 1 s. bedtime is set so that the extra follows the same rule as
        // scheduleAll, where takeover = bedtime - TAKEOVER_LEAD_MS. Request code 2002 replaces any
        // takeover broadcast that scheduleAll armed.
        long at = System.currentTimeMillis() + Math.max(1_000L, delayMs);
        long bedtime = at + TAKEOVER_LEAD_MS;
        setAlarmClock(context, at, takeoverIntent(context, bedtime), 2002);
    }

    public static void scheduleTestReminder(Context context, long delayMs) {
        // Test alarms use their own request codes 3001 and 3002, so they never replace or cancel
        // the real alarms, and cancelAll leaves them alone.
        long at = System.currentTimeMillis() + Math.max(3_000L, delayMs);
        setAlarmClock(context, at, testIntent(context, ACTION_TEST_REMINDER, 3001), 3001);
    }

    public static void scheduleTestTakeover(Context context, long delayMs) {
        long at = System.currentTimeMillis() + Math.max(3_000L, delayMs);
        setAlarmClock(context, at, testIntent(context, ACTION_TEST_TAKEOVER, 3002), 3002);
    }

    public static String nextScheduleLabel(Context context) {
        long now = System.currentTimeMillis();
        long bedtime = bedtimeForNextCycle(context);
        long reminder = bedtime - REMINDER_LEAD_MS;
        long takeover = bedtime - TAKEOVER_LEAD_MS;

        Calendar today = Calendar.getInstance();
        Calendar target = Calendar.getInstance();
        target.setTimeInMillis(bedtime);
        // Tomorrow means the bedtime falls on a different calendar day, compared by year and day
        // of year so that a year end is handled correctly.
        boolean tomorrow = today.get(Calendar.YEAR) != target.get(Calendar.YEAR)
                || today.get(Calendar.DAY_OF_YEAR) != target.get(Calendar.DAY_OF_YEAR);
        String prefix = tomorrow ? "明天 " : "今天 ";

        // When the reminder has passed today but the takeover has not, only the takeover time is
        // shown, with a note that the reminder time is over.
        if (!tomorrow && now >= reminder && now < takeover) {
            return "今天 " + timeOf(takeover) + " 引导 · 提醒时间已过";
        }
        return prefix + timeOf(reminder) + " 提醒 · " + timeOf(takeover) + " 引导";
    }
    public static void scheduleGuardPrompt(Context context, long triggerAt, int bedtime) {
        // The int bedtime is widened into the long "bedtime" extra. Request code 2013 keeps the
        // guard alarm separate from the alarms that cancelAll clears.
        setAlarmClock(context, triggerAt, guardIntent(context, bedtime), 2013);
    }

    public static void cancelGuard(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // PendingIntent matching ignores extras, so 0 still finds the guard alarm armed with any
        // bedtime.
        if (am != null) am.cancel(guardIntent(context, 0));
    }
    /**
     * Clears the reminder alarm and the three takeover alarms. The guard and test alarms are not
     * touched here.
     */
    public static void cancelAll(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        am.cancel(reminderIntent(context, 0));
        am.cancel(takeoverIntent(context, 0));
        am.cancel(backupIntent(context, 0));
        am.cancel(activityPromptIntent(context, 0));
    }

    private static PendingIntent reminderIntent(Context context, long bedtime) {
        Intent intent = new Intent(context, AlarmReceiver.class)
                .setAction(ACTION_REMINDER).putExtra("bedtime", bedtime);
        return PendingIntent.getBroadcast(context, 2001, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent takeoverIntent(Context context, long bedtime) {
        Intent intent = new Intent(context, AlarmReceiver.class)
                .setAction(ACTION_TAKEOVER).putExtra("bedtime", bedtime);
        return PendingIntent.getBroadcast(context, 2002, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }


    /**
     * Unlike the broadcast intents, which carry bedtime in epoch millis, this extra holds minutes
     * since midnight. A bedtime of 0, used only when cancelling, falls back to the stored
     * preference, which keeps the value well-formed.
     */
    private static PendingIntent activityPromptIntent(Context context, long bedtime) {
        Intent intent = new Intent(context, TakeoverPromptActivity.class)
                .putExtra("from_alarm", true)
                .putExtra("from_activity_alarm", true)
                .putExtra("bedtime", bedtime == 0 ? new SleepPrefs(context).bedtimeMinutes() : bedtimeMinutes(bedtime))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, 2022, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Minutes since local midnight. For example, 22:30 gives 22 * 60 + 30 = 1350.
     */
    private static int bedtimeMinutes(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
    }
    private static PendingIntent guardIntent(Context context, long bedtime) {
        Intent intent = new Intent(context, AlarmReceiver.class)
                .setAction(ACTION_TAKEOVER_GUARD).putExtra("bedtime", bedtime);
        return PendingIntent.getBroadcast(context, 2013, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent backupIntent(Context context, long bedtime) {
        Intent intent = new Intent(context, AlarmReceiver.class)
                .setAction(ACTION_TAKEOVER_BACKUP).putExtra("bedtime", bedtime);
        return PendingIntent.getBroadcast(context, 2012, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent testIntent(Context context, String action, int requestCode) {
        Intent intent = new Intent(context, AlarmReceiver.class).setAction(action);
        return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * On Android 12 and later without the exact-alarm permission, this falls back to an inexact
     * alarm that is allowed while idle. Any exception from the exact call is retried the inexact
     * way, and a second failure is dropped silently. In both branches the alarm can still fire
     * during Doze.
     */
    private static void setExact(Context context, long triggerAt, PendingIntent intent, int requestCode) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, intent);
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, intent);
            }
        } catch (Exception ignored) {
            try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, intent); } catch (Exception ignoredToo) {}
        }
    }

    /**
     * An alarm-clock alarm shows MainActivity when the user taps the system's next-alarm
     * indicator. That show intent is keyed by the same request code as the alarm. If setAlarmClock
     * throws, the alarm goes through setExact instead.
     */
    private static void setAlarmClock(Context context, long triggerAt, PendingIntent intent, int requestCode) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        try {
            Intent showIntent = new Intent(context, MainActivity.class);
            PendingIntent show = PendingIntent.getActivity(context, requestCode, showIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAt, show), intent);
        } catch (Exception ignored) {
            try { setExact(context, triggerAt, intent, requestCode); } catch (Exception ignoredToo) {}
        }
    }

    /**
     * Shows the next cycle's reminder time and takeover time without the today/tomorrow handling
     * of nextScheduleLabel.
     */
    public static String timelineText(Context context) {
        long bedtime = bedtimeForNextCycle(context);
        return timeOf(bedtime - REMINDER_LEAD_MS) + " 提醒  ·  " + timeOf(bedtime - TAKEOVER_LEAD_MS) + " 接管";
    }

    /**
     * Local hour (0–23) and minute, each passed through Ui.two and joined with a colon.
     */
    public static String timeOf(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return Ui.two(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + Ui.two(calendar.get(Calendar.MINUTE));
    }
}
