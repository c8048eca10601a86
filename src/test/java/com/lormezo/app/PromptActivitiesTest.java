/*
 * Opens the reminder screen and the takeover prompt with the intents their notifications or alarms
 * carry, at a local time of 22:15. open runs the full activity setup, and tapIntent takes the
 * intent saved in a posted notification's content PendingIntent, so a screen starts as a
 * notification tap would start it. The tests then tap buttons by their text and check whether the
 * ritual started is real or a preview, whether the screen finishes, and which notifications
 * remain.
 */
package com.lormezo.app;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The T-15 reminder screen and the T-10 takeover prompt, opened the way their alarms open them. */
@RunWith(RobolectricTestRunner.class)
public class PromptActivitiesTest {
    private ShadowApplication app;

    @Before
    public void reminderTime() {
        Screens.setLocalTime(22, 15);
        app = shadowOf(RuntimeEnvironment.getApplication());
    }

    private static Activity open(Class<? extends Activity> type, Intent intent) {
        // setup runs create, start, resume and makes the activity visible, so its views can be
        // read and tapped at once.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Intent tapIntent(int notificationId) {
        // The notification must already be posted; otherwise getNotification gives null and
        // reading its content intent fails.
        return shadowOf(Screens.notifications().getNotification(notificationId).contentIntent).getSavedIntent();
    }

    @Test
    public void reminderNotificationOpensTheCountdownThatStartsARealRitual() {
        Screens.app().sendBroadcast(new Intent(Screens.app(), AlarmReceiver.class).setAction(AlarmScheduler.ACTION_REMINDER));
        // The reminder broadcast posts the notification whose tap intent opens the screen below.
        Screens.idle(0);
        Activity reminder = open(ReminderActivity.class, tapIntent(NotificationHelper.ID_REMINDER));
        List<String> texts = Screens.texts(reminder);
        assertTrue(texts.toString(), texts.containsAll(List.of("该收一收了", "自由时间",
                "今晚 22:30 入睡。\n先留 5 分钟自由时间，然后安睡吧会接管屏幕，陪你做完睡前仪式。")));
        // Five minutes of free time remain until the 22:20 takeover, so 05:xx or 04:xx is accepted
        // while it counts down.
        assertTrue(texts.stream().anyMatch(t -> t.matches("0[45]:\\d\\d")));

        Screens.tap(reminder, "现在开始准备  →");
        Intent ritual = app.getNextStartedActivity();
        assertEquals(WindDownActivity.class.getName(), ritual.getComponent().getClassName());
        assertFalse(ritual.getBooleanExtra("preview", false));
        assertTrue(reminder.isFinishing());
    }

    @Test
    public void reminderFreeTimeCancelsOnlyItsOwnNotification() {
        // Both notifications are posted so the test can show that only the reminder's is removed.
        NotificationHelper.showReminder(Screens.app(), 1350);
        NotificationHelper.showTakeover(Screens.app(), 1350);
        Activity reminder = open(ReminderActivity.class, tapIntent(NotificationHelper.ID_REMINDER));
        Screens.tap(reminder, "再自由 5 分钟");
        assertTrue(reminder.isFinishing());
        assertNull(Screens.notifications().getNotification(NotificationHelper.ID_REMINDER));
        assertNotNull(Screens.notifications().getNotification(NotificationHelper.ID_RITUAL));
    }

    @Test
    public void activityAlarmOpensThePromptThatStartsARealRitual() {
        Screens.setLocalTime(20, 0);
        // Scheduling at 20:00 puts today's 22:20 alarm ahead of the clock before it is fired.
        AlarmScheduler.scheduleAll(Screens.app());
        Screens.setLocalTime(22, 20);
        Screens.alarms().fireAlarm(Screens.alarm(2022));
        Activity prompt = open(TakeoverPromptActivity.class, app.getNextStartedActivity());
        assertTrue(Screens.texts(prompt).containsAll(List.of("该准备睡了", "今晚 22:30 入睡。\n先做完三件小事，再把手机放下。")));
        // The takeover timestamp has been recorded, the value the 90-second gate compares against.
        assertTrue(Screens.prefs().lastAlarm("takeover") > 0);
        assertNotNull(Screens.notifications().getNotification(NotificationHelper.ID_RITUAL));

        Screens.tap(prompt, "现在开始仪式  →");
        Intent ritual = app.getNextStartedActivity();
        assertEquals(WindDownActivity.class.getName(), ritual.getComponent().getClassName());
        assertFalse(ritual.getBooleanExtra("preview", true));
        // Starting the real ritual leaves no notification posted.
        assertEquals(0, Screens.notifications().size());
    }

    @Test
    public void testTakeoverPromptStartsOnlyAPreview() {
        // The test takeover action opens the same prompt, but its start button must launch only a
        // preview ritual.
        Screens.app().sendBroadcast(new Intent(Screens.app(), AlarmReceiver.class).setAction(AlarmScheduler.ACTION_TEST_TAKEOVER));
        Screens.idle(0);
        Activity prompt = open(TakeoverPromptActivity.class, app.getNextStartedActivity());
        Screens.tap(prompt, "现在开始仪式  →");
        assertTrue(app.getNextStartedActivity().getBooleanExtra("preview", false));
    }

    @Test
    public void laterClosesThePromptAndKeepsOtherNotifications() {
        NotificationHelper.showReminder(Screens.app(), 1350);
        NotificationHelper.showTakeover(Screens.app(), 1350);
        Activity prompt = open(TakeoverPromptActivity.class, tapIntent(NotificationHelper.ID_RITUAL));
        Screens.tap(prompt, "稍后再说");
        assertTrue(prompt.isFinishing());
        assertNull(Screens.notifications().getNotification(NotificationHelper.ID_RITUAL));
        assertNotNull(Screens.notifications().getNotification(NotificationHelper.ID_REMINDER));
    }
}
