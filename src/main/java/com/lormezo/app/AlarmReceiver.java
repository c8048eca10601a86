/*
 * Handles the alarm broadcasts that AlarmScheduler arms. A reminder alarm shows a notification and
 * starts TakeoverGuardService. Each takeover action shows the takeover notification, opens
 * TakeoverPromptActivity and re-arms the next cycle. Test actions show their notifications without
 * re-arming, and dismiss clears notifications. Several takeover alarms can fire at the same
 * moment, so a 90-second debounce built from a static field and the time saved in SleepPrefs lets
 * only the first one act.
 */
package com.lormezo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * In-memory time of the last handled takeover. It is used together with the persisted
     * "takeover" time, so the debounce still works after the process restarts and reacts at once
     * within one process.
     */
    private static long lastTakeoverAt;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) return;
        SleepPrefs prefs = new SleepPrefs(context);
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Partial wake lock with a 10-second timeout. It keeps the CPU awake while notifications,
        // activity starts and rescheduling run, and the timeout frees it even if the finally block
        // is never reached.
        PowerManager.WakeLock wakeLock = powerManager == null ? null : powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LormeZo:alarm");
        if (wakeLock != null) wakeLock.acquire(10_000L);
        try {
            if (AlarmScheduler.ACTION_REMINDER.equals(action)) {
                prefs.recordAlarm("reminder");
                NotificationHelper.showReminder(context, prefs.bedtimeMinutes());
                TakeoverGuardService.start(context, prefs.bedtimeMinutes());
            } else if (AlarmScheduler.ACTION_TAKEOVER.equals(action)
                    || AlarmScheduler.ACTION_TAKEOVER_BACKUP.equals(action)
                    || AlarmScheduler.ACTION_TAKEOVER_GUARD.equals(action)) {
                // The guard service is stopped for every takeover-family action, including ones
                // the debounce below then skips.
                TakeoverGuardService.stop(context);
                long now = System.currentTimeMillis();
                // The takeover, backup and guard broadcasts can arrive together. For example, if
                // the takeover alarm is handled at 22:20:00 and the backup arrives at 22:20:01,
                // now - lastTakeover is 1000, which is below 90000, so the backup does nothing. A
                // stored time in the future, such as after the clock was set back, is treated as
                // stale and lets the takeover through.
                long lastTakeover = Math.max(lastTakeoverAt, prefs.lastAlarm("takeover"));
                if (lastTakeover > now || now - lastTakeover >= 90_000L) {
                    if (lastTakeover > now) lastTakeoverAt = 0L;
                    lastTakeoverAt = now;
                    prefs.recordAlarm("takeover");
                    NotificationHelper.showTakeover(context, prefs.bedtimeMinutes());
                    startActivity(context, new Intent(context, TakeoverPromptActivity.class)
                            .putExtra("from_alarm", true)
                            .putExtra("bedtime", prefs.bedtimeMinutes()), true);
                    // Re-arm the alarms for the next cycle.
                    AlarmScheduler.cancelAll(context);
                    AlarmScheduler.scheduleAll(context);
                }
            } else if (AlarmScheduler.ACTION_TEST_REMINDER.equals(action)) {
                prefs.recordAlarm("test_reminder");
                NotificationHelper.showTestReminder(context, prefs.bedtimeMinutes());
            } else if (AlarmScheduler.ACTION_TEST_TAKEOVER.equals(action)) {
                prefs.recordAlarm("test_takeover");
                NotificationHelper.showTestTakeover(context, prefs.bedtimeMinutes());
                startActivity(context, new Intent(context, TakeoverPromptActivity.class)
                        .putExtra("preview", true).putExtra("test", true)
                        .putExtra("bedtime", prefs.bedtimeMinutes()), true);
            } else if (AlarmScheduler.ACTION_DISMISS.equals(action)) {
                // Only notifications are cleared here; scheduled alarms stay armed.
                NotificationHelper.cancelAll(context);
            }
        } finally {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        }
    }

    /**
     * Exceptions from startActivity are swallowed, for example when the platform blocks a start
     * from the background. The notification shown just before is then the only visible result.
     */
    private void startActivity(Context context, Intent intent, boolean newTask) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try { context.startActivity(intent); } catch (Exception ignored) {}
    }
}
