/*
 * Reacts to the user turning the app's device-admin grant on or off by showing a short toast for
 * each change. It holds no state and applies no policies itself.
 */
package com.lormezo.app;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/** Minimal device-admin receiver that confirms enabling and disabling with a toast. */
public class SleepDeviceAdminReceiver extends DeviceAdminReceiver {
    @Override public void onEnabled(Context context, Intent intent) {
        Toast.makeText(context, "已开启自动息屏", Toast.LENGTH_SHORT).show();
    }

    @Override public void onDisabled(Context context, Intent intent) {
        Toast.makeText(context, "自动息屏已关闭", Toast.LENGTH_SHORT).show();
    }
}
