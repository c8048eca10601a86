/*
 * Checks whether each capability the app depends on is currently granted, and opens the matching
 * system screen when it is not. Each check queries the platform again on every call. The one
 * exception is autostart, which reads the stored confirmation. Each open method starts the most
 * specific settings activity for the running SDK level. If that launch throws, it falls back to
 * the app details page, and openAppDetails is the last resort. missing and readyCount run the same
 * six checks in the same order, so at any one moment their results account for all six.
 */
package com.lormezo.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/** Programmatic Intent factory + system permission checks. */
public final class PermissionHelper {
    private PermissionHelper() {}

    /**
     * Below Android 13 there is no runtime notification permission, so the check returns true
     * without querying.
     */
    public static boolean canPostNotifications(Context c) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    /** 12+ needs permission before exact alarms can be scheduled. */
    public static boolean canExactAlarm(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // A missing AlarmManager is treated as not granted rather than dereferenced.
        return am != null && am.canScheduleExactAlarms();
    }

    /** 14+ full-screen intents are a separately granted capability. */
    public static boolean canFullScreen(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // As with alarms, a null NotificationManager counts as not granted.
        return nm != null && nm.canUseFullScreenIntent();
    }

    public static boolean canOverlay(Context c) {
        return Settings.canDrawOverlays(c);
    }

    public static boolean ignoringBattery(Context c) {
        PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
        // Only this app's own package is looked up in the battery-optimization exemption list.
        return pm != null && pm.isIgnoringBatteryOptimizations(c.getPackageName());
    }

    /** Autostart has no system query API; remember explicit user confirmation. */
    public static boolean canAutostart(Context c) {
        return new SleepPrefs(c).autostartConfirmed();
    }

    public static boolean isDeviceAdmin(Context c) {
        DevicePolicyManager dpm =
                (DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm != null && dpm.isAdminActive(adminComponent(c));
    }

    /**
     * isDeviceAdmin and openDeviceAdmin both use this, so the check and the activation request
     * name the same receiver class.
     */
    public static ComponentName adminComponent(Context c) {
        return new ComponentName(c, SleepDeviceAdminReceiver.class);
    }

    public static void requestNotificationPermission(Activity a) {
        // Nothing happens below 13 or when already granted. Otherwise the system dialog opens, and
        // the activity receives the outcome under request code 9001 in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !canPostNotifications(a)) {
            a.requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 9001);
        }
    }

    public static void openExactAlarmSettings(Activity a) {
        try {
            // On 12+ the per-app exact-alarm screen is addressed through a package: URI, and older
            // versions get the app details page. Any exception, such as no activity handling the
            // action, falls back to openAppDetails.
            Intent it = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:" + a.getPackageName()))
                : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + a.getPackageName()));
            a.startActivity(it);
        } catch (Exception e) { openAppDetails(a); }
    }

    public static void openFullScreenSettings(Activity a) {
        try {
            // Below 14 there is no full-screen-intent screen, so app details is shown directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                a.startActivity(new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:" + a.getPackageName())));
            } else {
                openAppDetails(a);
            }
        } catch (Exception e) { openAppDetails(a); }
    }

    public static void openAutostartSettings(Activity a) {
        // Vendor-specific autostart or battery-manager activities, tried from top to bottom. Each
        // row holds the package name and then the activity class name.
        String[][] vendors = {
            {"com.miui.securitycenter",   "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"com.huawei.systemmanager",  "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
            {"com.coloros.safecenter",    "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
            {"com.oppo.safe",             "com.oppo.safe.permission.startup.StartupAppListActivity"},
            {"com.vivo.permissionmanager","com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
            {"com.iqoo.secure",           "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"},
            {"com.samsung.android.lool",  "com.samsung.android.lool.activity.BatteryActivity"},
        };
        // The first component that starts without throwing ends the search, so earlier rows take
        // priority. A row whose package is absent or whose activity cannot be launched throws, and
        // the loop moves on to the next.
        for (String[] v : vendors) {
            try {
                Intent it = new Intent();
                it.setComponent(new ComponentName(v[0], v[1]));
                // NEW_TASK lets another app's activity start in its own task.
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                a.startActivity(it);
                return;
            } catch (Exception ignored) {}
        }
        // Reached only when every row has thrown.
        openAppDetails(a);
    }

    public static void openOverlaySettings(Activity a) {
        try {
            a.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + a.getPackageName())));
        } catch (Exception e) { openAppDetails(a); }
    }

    /**
     * Three-level fallback: the per-app exemption dialog, then the general battery-optimization
     * list, then app details.
     */
    public static void openBatterySettings(Activity a) {
        try {
            a.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + a.getPackageName())));
        } catch (Exception e) {
            try { a.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }
            catch (Exception e2) { openAppDetails(a); }
        }
    }

    public static void openDeviceAdmin(Activity a) {
        try {
            // The system activation screen shows this component and the explanation text. Once the
            // user accepts, SleepDeviceAdminReceiver.onEnabled runs.
            Intent it = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            it.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent(a));
            it.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                "只用于助眠音频播放结束后自动锁屏、熄灭屏幕。安睡吧不会抹除数据，也不会修改密码。");
            a.startActivity(it);
        } catch (Exception e) { openAppDetails(a); }
    }

    /**
     * This is the final fallback for every open method, so a failure here is swallowed and nothing
     * opens.
     */
    public static void openAppDetails(Activity a) {
        try {
            a.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + a.getPackageName())));
        } catch (Exception ignored) {}
    }

    public static void openNotificationSettings(Activity a) {
        try {
            // EXTRA_APP_PACKAGE tells the notification settings screen which app to show.
            a.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, a.getPackageName()));
        } catch (Exception e) { openAppDetails(a); }
    }

    /** Names of the permissions that are still missing. */
    public static List<String> missing(Context c) {
        // Adds one display label per failing check, in a fixed order. An empty list means all six
        // checks pass.
        List<String> m = new ArrayList<>();
        if (!canPostNotifications(c)) m.add("通知");
        if (!canExactAlarm(c))    m.add("精确闹钟");
        if (!canFullScreen(c))    m.add("全屏通知");
        if (!canOverlay(c))       m.add("后台弹出");
        if (!isDeviceAdmin(c))    m.add("自动息屏");
        if (!canAutostart(c))     m.add("自启动");
        return m;
    }

    /**
     * Counts the same six checks as missing. For example, with notifications and overlay granted
     * and the other four not, this returns 2 while missing returns four labels.
     */
    public static int readyCount(Context c) {
        int n = 0;
        if (canPostNotifications(c)) n++;
        if (canExactAlarm(c)) n++;
        if (canFullScreen(c)) n++;
        if (canOverlay(c)) n++;
        if (isDeviceAdmin(c)) n++;
        if (canAutostart(c)) n++;
        return n;
    }
}
