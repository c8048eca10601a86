/*
 * Drives SettingsActivity through its readiness checklist, the autostart and auto-lock rows, the
 * ten-second test alarms and the reset of tonight's state. The guide test follows one path: a
 * permission request, then system settings pages opened in turn. Each later step is reached
 * through a pause and resume that plays the user coming back. Toasts, started intents, scheduled
 * alarms and visible texts are read through Robolectric shadows and the Screens helpers.
 */
package com.lormezo.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Shadow of the application, used to grant runtime permissions and to read activities started
     * from the application context.
     */
    private ShadowApplication app;

    @Before
    public void evening() {
        Screens.setLocalTime(20, 0);
        app = shadowOf(RuntimeEnvironment.getApplication());
    }

    /**
     * setup() runs create, start and resume, so the screen is laid out and its texts can be read
     * at once.
     */
    private static ActivityController<SettingsActivity> open() {
        return Robolectric.buildActivity(SettingsActivity.class, new Intent(Screens.app(), SettingsActivity.class)).setup();
    }

    @Test
    public void homeSettingsGuideAdvancesOnEachGrantAndStopsAtARefusal() throws Exception {
        Activity home = Screens.launchHome();
        Screens.tap(home, "设置");
        // The settings screen is built from the intent the home screen actually started, which
        // covers the path from home.
        ActivityController<SettingsActivity> controller =
                Robolectric.buildActivity(SettingsActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        SettingsActivity settings = controller.get();
        // At 20:00 nothing is granted, so all seven items are missing and the label names today's
        // 22:15 reminder and 22:20 takeover.
        assertTrue(Screens.texts(settings).containsAll(List.of("0 / 7 已就绪", "还差 7 项", "下一次：今天 22:15 提醒 · 22:20 引导")));

        Screens.tap(settings, "开始逐项引导授权  →");
        // 9001 is the request code the guide uses for the notification permission. Robolectric
        // shows no permission dialog, so the test delivers the result itself.
        assertEquals(9001, shadowOf(settings).getLastRequestedPermission().requestCode);
        app.grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        settings.onRequestPermissionsResult(9001, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The next guide step opens after a delay that 650 ms of main-looper time covers.
        Screens.idle(650);
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(settings).getNextStartedActivity().getAction());

        // Granting exact alarms and then pausing and resuming plays a return from system settings.
        // The guide counts two ready items and moves on to the full-screen intent page.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        controller.pause().resume();
        Screens.idle(650);
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(settings).getNextStartedActivity().getAction());
        assertTrue(Screens.texts(settings).contains("2 / 7 已就绪"));

        // Coming back without the full-screen permission stops the guide with a toast saying the
        // item is still off.
        controller.pause().resume();
        assertEquals("这项还没有开启。可以再点一次，或从对应行进入系统设置。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autostartRowAsksOnReturnAndStoresTheAnswer() {
        ActivityController<SettingsActivity> controller = open();
        Screens.tap(controller.get(), "自启动");
        // The autostart answer comes from a dialog shown on return. Its positive button stores the
        // confirmation, and the count rises to one.
        controller.pause().resume();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Screens.texts(confirm.getWindow().getDecorView()).contains("自启动已开启？"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle(0);
        assertTrue(Screens.prefs().autostartConfirmed());
        assertTrue(Screens.texts(controller.get()).contains("1 / 7 已就绪"));
    }

    @Test
    public void autoLockSwitchStoresTheChoiceAndAsksForTheAdminWhenTurnedOn() {
        SettingsActivity settings = open().get();
        // The first click stores false, so the switch starts on. Turning it back on opens the
        // device-admin request.
        Switch autoLock = Screens.first(settings.getWindow().getDecorView(), Switch.class);
        autoLock.performClick();
        assertFalse(Screens.prefs().autoScreenOff());
        autoLock.performClick();
        assertTrue(Screens.prefs().autoScreenOff());
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(settings).getNextStartedActivity().getAction());
    }

    @Test
    public void testButtonsArmTenSecondAlarmsOnlyWhenNotificationsCanShow() throws Exception {
        SettingsActivity settings = open().get();
        Screens.tap(settings, "10 秒后测试提醒");
        // Without POST_NOTIFICATIONS the test button refuses with a toast and sets no alarm under
        // request code 3001.
        assertEquals("先允许通知，再测试提醒。", ShadowToast.getTextOfLatestToast());
        assertNull(Screens.alarm(3001));

        app.grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Screens.tap(settings, "10 秒后测试提醒");
        assertTrue(Screens.texts(settings).contains("已安排：约 10 秒后测试提醒。\n请锁屏或切到桌面，观察通知是否弹出。"));
        ShadowAlarmManager.ScheduledAlarm reminder = Screens.alarm(3001);
        // The 2-second margin allows for time that passes between scheduling and this check.
        assertTrue(Math.abs(reminder.triggerAtTime - System.currentTimeMillis() - 10_000L) < 2_000L);
        Screens.alarms().fireAlarm(reminder);
        Screens.idle(0);
        assertEquals("测试提醒 · 安睡吧已就绪", Screens.notifications().getNotification(NotificationHelper.ID_TEST_REMINDER)
                .extras.getString(Notification.EXTRA_TITLE));

        Screens.tap(settings, "10 秒后测试弹窗");
        Screens.alarms().fireAlarm(Screens.alarm(3002));
        Screens.idle(0);
        assertEquals("测试 T-10 弹窗", Screens.notifications().getNotification(NotificationHelper.ID_TEST_TAKEOVER)
                .extras.getString(Notification.EXTRA_TITLE));
        Intent prompt = app.getNextStartedActivity();
        assertEquals(TakeoverPromptActivity.class.getName(), prompt.getComponent().getClassName());
        assertTrue(prompt.getBooleanExtra("preview", false));

        NotificationManager nm = (NotificationManager) Screens.app().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel ritual = nm.getNotificationChannel(NotificationHelper.CHANNEL_RITUAL);
        // Re-registering the ritual channel with IMPORTANCE_NONE makes the next tap fail. The test
        // expects a toast, the app's notification settings page and no 3002 alarm left scheduled.
        ritual.setImportance(NotificationManager.IMPORTANCE_NONE);
        nm.createNotificationChannel(ritual);
        Screens.tap(settings, "10 秒后测试弹窗");
        assertEquals("对应的通知渠道被关闭了，请在系统通知设置里打开。", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
        assertNull(Screens.alarm(3002));
    }

    @Test
    public void resetClearsTonightAndReschedules() {
        // With tonight marked done before opening, the label names tomorrow and adds a note that
        // the takeover will not fire tonight.
        Screens.prefs().markTonightDone();
        SettingsActivity settings = open().get();
        assertTrue(Screens.texts(settings).contains("下一次：明天 22:15 提醒 · 22:20 引导\n今晚已标记完成，T-10 不会触发；要重测请点下方「重置今晚的睡前仪式」。"));
        // Reset clears the mark and reschedules, which brings reminder 2001 back to today's 22:15.
        Screens.tap(settings, "重置今晚的睡前仪式");
        assertFalse(Screens.prefs().isTonightDone());
        assertEquals(Screens.at(0, 22, 15), Screens.alarm(2001).triggerAtTime);
        assertTrue(Screens.texts(settings).contains("下一次：今天 22:15 提醒 · 22:20 引导"));
        assertEquals("今晚的完成状态已清除，已重新安排下一次提醒。", ShadowToast.getTextOfLatestToast());
    }
}
