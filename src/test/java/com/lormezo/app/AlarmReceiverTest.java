/*
 * Runs the alarm receiver, the takeover guard service and the notification helper under
 * Robolectric with a controlled local clock. Setup clears the receiver's static takeover
 * timestamp, sets the clock to 20:00 and schedules every alarm, so each test starts with the
 * evening's alarms pending. Each test fires alarms or sends broadcasts, drains the main looper
 * with Screens.idle, and then checks posted notifications, channels, started and stopped services,
 * started activities and sent broadcasts. The shadow application's getNext calls remove what they
 * return, so each test reads them in the order they happened.
 */
package com.lormezo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    /**
     * Records the services, activities and broadcasts the app starts or sends; the tests read
     * these in order through the getNext methods.
     */
    private ShadowApplication app;

    @Before
    public void eveningWithAlarms() throws Exception {
        // The 90-second gate's memory outlives a test in Robolectric's shared class loader.
        Field last = AlarmReceiver.class.getDeclaredField("lastTakeoverAt");
        last.setAccessible(true);
        // The null target works because the field is static; writing 0 makes the last takeover
        // look long past, so the 90-second gate is open.
        last.setLong(null, 0L);
        app = shadowOf(RuntimeEnvironment.getApplication());
        Screens.setLocalTime(20, 0);
        // Scheduling at 20:00 places today's 22:15 and 22:20 alarms ahead of the clock.
        AlarmScheduler.scheduleAll(Screens.app());
    }

    @Test
    public void reminderAlarmNotifiesAndStartsTheGuardThatSendsTheTakeover() {
        // Looked up before the clock moves, so the test holds the alarm scheduled for today's
        // 22:15.
        ShadowAlarmManager.ScheduledAlarm reminder = Screens.alarm(2001);
        Screens.setLocalTime(22, 15);
        Screens.alarms().fireAlarm(reminder);
        Screens.idle(0);

        Notification posted = Screens.notifications().getNotification(NotificationHelper.ID_REMINDER);
        // The title counts the 15 minutes between 22:15 and the 22:30 bedtime.
        assertEquals("还有 15 分钟，准备睡觉了", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(NotificationHelper.CHANNEL_INFO, posted.getChannelId());
        Intent start = app.getNextStartedService();
        assertEquals(TakeoverGuardService.class.getName(), start.getComponent().getClassName());
        // 1350 is 22 × 60 + 30, the 22:30 bedtime in minutes after midnight.
        assertEquals(1350, start.getIntExtra("bedtime", 0));

        // startCommand passes flags 0 and start id 1, as the system would for a first start.
        TakeoverGuardService guard = Robolectric.buildService(TakeoverGuardService.class, start).create().startCommand(0, 1).get();
        assertEquals(NotificationHelper.ID_GUARD, shadowOf(guard).getLastForegroundNotificationId());
        // While running, the guard has armed its own alarm for 22:20, five minutes after it
        // started at 22:15.
        assertEquals(Screens.at(0, 22, 20), Screens.alarm(2013).triggerAtTime);
        // 5 × 60_000 ms moves the clock from 22:15 to 22:20, when the guard's alarm is due.
        Screens.idle(5 * 60_000);
        assertTrue(shadowOf(guard).isStoppedBySelf());
        Intent takeover = app.getBroadcastIntents().get(app.getBroadcastIntents().size() - 1);
        assertEquals(AlarmScheduler.ACTION_TAKEOVER, takeover.getAction());
        assertTrue(takeover.getBooleanExtra("from_guard", false));
        // Once the takeover has been broadcast, the guard's own alarm is no longer scheduled.
        assertNull(Screens.alarm(2013));
        assertEquals(TakeoverGuardService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void guardSendsNoTakeoverOnceTonightIsDone() {
        Screens.setLocalTime(22, 15);
        TakeoverGuardService guard = Robolectric.buildService(TakeoverGuardService.class,
                new Intent(Screens.app(), TakeoverGuardService.class).putExtra("bedtime", 1350)).create().startCommand(0, 1).get();
        Screens.prefs().markTonightDone();
        // The count is taken after tonight is marked done, so any broadcast the guard sent at
        // 22:20 would raise it.
        int sent = app.getBroadcastIntents().size();
        Screens.idle(5 * 60_000);
        assertTrue(shadowOf(guard).isStoppedBySelf());
        assertEquals(sent, app.getBroadcastIntents().size());
    }

    @Test
    public void takeoverAlarmsShowThePromptOnceWithinNinetySecondsAndRearm() throws Exception {
        // The exact alarm and the backup alarm are both due at 22:20.
        ShadowAlarmManager.ScheduledAlarm exact = Screens.alarm(2002);
        ShadowAlarmManager.ScheduledAlarm backup = Screens.alarm(2012);
        Screens.setLocalTime(22, 20);
        Screens.alarms().fireAlarm(exact);
        Screens.idle(0);

        // Delivering the takeover also stops the guard service started at reminder time.
        assertEquals(TakeoverGuardService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        Notification takeover = Screens.notifications().getNotification(NotificationHelper.ID_RITUAL);
        assertEquals("还有 10 分钟，开始睡前仪式", takeover.extras.getString(Notification.EXTRA_TITLE));
        // A full-screen intent is what lets the notification bring up the prompt over a locked
        // screen.
        assertNotNull(takeover.fullScreenIntent);
        Intent prompt = app.getNextStartedActivity();
        assertEquals(TakeoverPromptActivity.class.getName(), prompt.getComponent().getClassName());
        assertTrue(prompt.getBooleanExtra("from_alarm", false));
        // After firing, the reminder and takeover alarms are expected one day later, at 22:15 and
        // 22:20 again.
        assertEquals(Screens.at(1, 22, 15), Screens.alarm(2001).triggerAtTime);
        assertEquals(Screens.at(1, 22, 20), Screens.alarm(2002).triggerAtTime);

        // The backup went off at the same instant; it arrives after the exact alarm re-armed.
        backup.operation.send();
        Screens.idle(0);
        // No second prompt opens, because the backup arrived within 90 seconds of the first
        // takeover.
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void takeoverStampInTheFuturePassesTheGate() {
        // Stamps the takeover with the current time, so the guard broadcast that follows falls
        // inside the 90-second window and opens nothing.
        Screens.prefs().recordAlarm("takeover");
        Screens.app().sendBroadcast(new Intent(Screens.app(), AlarmReceiver.class).setAction(AlarmScheduler.ACTION_TAKEOVER_GUARD));
        Screens.idle(0);
        assertNull(app.getNextStartedActivity());

        // As after the clock was set back: the stored stamp now lies ahead.
        Screens.app().getSharedPreferences("lormezo_prefs", 0).edit()
                .putLong("last_alarm_takeover", System.currentTimeMillis() + 60_000L).apply();
        // A stamp 60 seconds ahead of now must not hold the gate shut, so this broadcast is
        // expected to open the prompt.
        Screens.app().sendBroadcast(new Intent(Screens.app(), AlarmReceiver.class).setAction(AlarmScheduler.ACTION_TAKEOVER_GUARD));
        Screens.idle(0);
        assertEquals(TakeoverPromptActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void channelsCarryTheChimeAndDismissCancelsEveryNotification() {
        // Posting both notifications creates their channels.
        NotificationHelper.showReminder(Screens.app(), 1350);
        NotificationHelper.showTakeover(Screens.app(), 1350);
        List<NotificationChannel> channels = Screens.notifications().getNotificationChannels();
        assertEquals(4, channels.size());
        Uri chime = Uri.parse("android.resource://com.lormezo.app/" + R.raw.chime);
        for (NotificationChannel channel : channels) {
            // The channel id is the failure message; every channel but the guard's plays the
            // bundled chime, and the guard's has no sound.
            assertEquals(channel.getId(), NotificationHelper.CHANNEL_GUARD.equals(channel.getId()) ? null : chime, channel.getSound());
        }
        assertEquals(2, Screens.notifications().size());

        Screens.app().sendBroadcast(new Intent(Screens.app(), AlarmReceiver.class).setAction(AlarmScheduler.ACTION_DISMISS));
        Screens.idle(0);
        // The dismiss action removes every notification the app posted, not only one.
        assertEquals(0, Screens.notifications().size());
        assertFalse(NotificationHelper.isReminderChannelBlocked(Screens.app()));
    }
}
