/*
 * Foreground service that waits out the evening until the takeover moment before bedtime, then
 * hands off to `AlarmReceiver` by broadcasting `ACTION_TAKEOVER`, unless tonight is already marked
 * done. The static `start` and `stop` helpers are the entry points. `onStartCommand` computes the
 * target time, goes foreground with an ongoing notification, takes a partial wake lock, registers
 * a backup prompt through `AlarmScheduler`, and posts `fire` on the main-looper handler. Whichever
 * path fires first stops the service, and `onDestroy` releases the handler callback, the wake lock
 * and the notification.
 */
package com.lormezo.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.util.Calendar;

public class TakeoverGuardService extends Service {
    /**
     * Timeout for the wake lock: 360,000 ms, which is six minutes, after which the system releases
     * it even if the service is still alive.
     */
    private static final long MAX_GUARD_MS = 360_000L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PowerManager.WakeLock wakeLock;
    private int bedtime;

    /**
     * Any failure to start, for example when a foreground start is refused, is swallowed, and the
     * service simply does not run.
     */
    public static void start(Context context, int bedtime) {
        Intent i = new Intent(context, TakeoverGuardService.class).putExtra("bedtime", bedtime);
        try {
            context.startForegroundService(i);
        } catch (Exception ignored) {}
    }

    public static void stop(Context context) {
        try { context.stopService(new Intent(context, TakeoverGuardService.class)); } catch (Exception ignored) {}
    }

    @Override public void onCreate() {
        super.onCreate();
        NotificationHelper.ensureChannels(this);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent falls back to the stored bedtime, as does a missing extra.
        bedtime = intent == null ? new SleepPrefs(this).bedtimeMinutes() : intent.getIntExtra("bedtime", new SleepPrefs(this).bedtimeMinutes());
        long takeover = takeoverMillis(bedtime);
        // The delay is clamped at zero, although `takeoverMillis` already keeps the target in the
        // future.
        long delay = Math.max(0, takeover - System.currentTimeMillis());
        Notification n = buildGuardNotification(bedtime, takeover);

        // `startForeground` has to be reached after `startForegroundService`. If it throws, the
        // service stops itself instead of running without its notification.
        try { startForeground(NotificationHelper.ID_GUARD, n); }
        catch (Exception e) { stopSelf(); return START_NOT_STICKY; }

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null) {
            // A repeated start command releases the earlier lock before taking a new one.
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LormeZo:guard");
            wakeLock.acquire(MAX_GUARD_MS);
        }

        // The alarm is a second route to the same prompt. Removing `fire` first keeps a repeated
        // start command from leaving two pending takeovers.
        AlarmScheduler.scheduleGuardPrompt(this, takeover, bedtime);
        handler.removeCallbacks(fire);
        handler.postDelayed(fire, delay);
        return START_NOT_STICKY;
    }

    // 入睡前 10 分钟；已过则立即触发。
    private long takeoverMillis(int bedtime) {
        Calendar c = Calendar.getInstance();
        // Bedtime is in minutes since midnight: 1410 gives hour 23 and minute 30, always on
        // today's date.
        c.set(Calendar.HOUR_OF_DAY, bedtime / 60);
        c.set(Calendar.MINUTE, bedtime % 60);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long t = c.getTimeInMillis() - AlarmScheduler.TAKEOVER_LEAD_MS;
        // A moment already passed is replaced by now plus 700 ms rather than moved to tomorrow.
        if (t <= System.currentTimeMillis()) t = System.currentTimeMillis() + 700;
        return t;
    }

    private Notification buildGuardNotification(int bedtime, long takeover) {
        Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 7401, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(takeover);
        // Formats the takeover time as two-digit hour and minute for the notification text.
        String when = Ui.two(c.get(Calendar.HOUR_OF_DAY)) + ":" + Ui.two(c.get(Calendar.MINUTE));
        return new Notification.Builder(this, NotificationHelper.CHANNEL_GUARD)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(Ui.AMBER)
                .setContentTitle("睡前守护中")
                .setContentText("今晚 " + Ui.hm(bedtime) + " 入睡，" + when + " 提醒开始仪式。")
                .setCategory(Notification.CATEGORY_SERVICE)
                .setPriority(Notification.PRIORITY_LOW)
                .setOngoing(true)
                .setContentIntent(pi)
                .build();
    }

    private final Runnable fire = this::fireTakeover;

    private void fireTakeover() {
        // The handler got there first, so the backup guard alarm is cancelled.
        AlarmScheduler.cancelGuard(this);
        SleepPrefs p = new SleepPrefs(this);
        if (!p.isTonightDone()) {
            // `from_guard` tells the receiver that the guard service, not an alarm, sent this
            // broadcast.
            sendBroadcast(new Intent(this, AlarmReceiver.class)
                    .setAction(AlarmScheduler.ACTION_TAKEOVER)
                    .putExtra("bedtime", bedtime)
                    .putExtra("from_guard", true));
        }
        stopSelf();
    }

    @Override public void onDestroy() {
        handler.removeCallbacks(fire);
        // The lock may already have timed out on its own, hence the `isHeld` check before release.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
        stopForeground(true);
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
