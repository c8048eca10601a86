/*
 * Checks the home screen's automatic screen-off row: a tap starts the system request to add a
 * device admin that names the app's admin receiver. Sending that receiver the admin-enabled and
 * admin-disabled broadcasts, in turn, must each show its own toast.
 */
package com.lormezo.app;

import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceAdminTest {
    @Test
    public void homeRowAsksForTheAdminWhoseReceiverConfirmsWithToasts() throws Exception {
        Activity home = Screens.launchHome();
        Screens.tap(home, "自动息屏");
        Intent ask = shadowOf(home).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        // The two-argument form of getParcelableExtra, which takes the expected class, exists from
        // API 33.
        ComponentName admin = ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ComponentName.class);
        assertEquals(SleepDeviceAdminReceiver.class.getName(), admin.getClassName());

        // setComponent delivers the broadcast straight to the receiver named in the request.
        Screens.app().sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin));
        Screens.idle(0);
        assertEquals("已开启自动息屏", ShadowToast.getTextOfLatestToast());
        Screens.app().sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin));
        Screens.idle(0);
        assertEquals("自动息屏已关闭", ShadowToast.getTextOfLatestToast());
    }
}
