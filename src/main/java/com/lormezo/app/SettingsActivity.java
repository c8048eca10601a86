/*
 * Builds a scrolling settings screen in code and runs a step-by-step guide through the seven
 * checks that the bedtime reminder chain depends on. The status of each check comes from
 * granted(). refreshPermissionUi() turns those results into a progress bar, a rebuilt list of rows
 * and a status summary. The guide is a small state machine whose fields are shared across
 * callbacks: advanceGuide() opens the first missing setting. When the user comes back, onResume()
 * or onRequestPermissionsResult() either posts the next step on the main-thread handler or ends
 * the guide through finishGuide(). Further cards cover bedtime, audio choice, test alarms and a
 * ritual reset, and these reschedule alarms through AlarmScheduler.
 */
package com.lormezo.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

public class SettingsActivity extends SleepActivity {

    /**
     * The P_ constants are both the guide order and the indexes into TITLES, DESCRIPTIONS and
     * ACTIONS. All three arrays must therefore keep seven entries in this same order, and the
     * loops, the progress maximum and the text elsewhere hard-code the count 7.
     */
    private static final int P_NOTIFICATION = 0;
    private static final int P_EXACT = 1;
    private static final int P_FULLSCREEN = 2;
    private static final int P_OVERLAY = 3;
    private static final int P_ADMIN = 4;
    private static final int P_BATTERY = 5;
    private static final int P_AUTOSTART = 6;

    private static final String[] TITLES = {
            "通知", "精确闹钟", "全屏通知", "后台弹出", "自动息屏", "电池优化", "自启动"
    };

    private static final String[] DESCRIPTIONS = {
            "接收 T-15 的信息通知，Android 13+ 需要允许通知",
            "让 T-15 / T-10 准点触发，不被系统延后",
            "锁屏时也能弹出 T-10 引导（Android 14+ 可能需单独允许）",
            "解锁时把 T-10 引导切到前台，而不是只出一条通知",
            "5 分钟结束后自动锁屏、熄屏，只使用强制锁屏权限",
            "避免夜间被省电策略打断，建议设为「不限制」",
            "允许系统后台唤醒；系统没有统一接口，需手动确认"
    };

    private static final String[] ACTIONS = {"去允许", "去开启", "去允许", "去开启", "去开启", "去设置", "去开启"};

    /**
     * Main-looper handler for the delayed guide steps. onDestroy clears its queue, and
     * advanceGuide also returns early if the activity is finishing.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SleepPrefs prefs;

    private LinearLayout permissionList;
    private ProgressBar progressBar;
    private TextView progressTitle;
    private TextView progressSub;
    private TextView nextScheduleText;
    private TextView guideButton;
    private TextView testStatusText;
    private TextView bedtimeText;
    private TextView timelineText;
    private LinearLayout audioChips;
    private Switch autoOffSwitch;

    /**
     * guideActive marks a guided run in progress. guideIndex is the step currently waiting on the
     * user, or -1 when none is. guideOpenedSetting records that the guide itself launched the
     * current settings screen, and only then does onResume judge the result on return.
     */
    private boolean guideActive;
    private int guideIndex = -1;
    private boolean guideOpenedSetting;
    /**
     * Set when the guide triggers the runtime notification request, and cleared as soon as any
     * result for that request arrives.
     */
    private boolean awaitingNotificationResult;
    /**
     * Set just before the autostart page opens. The next onResume consumes it and shows the
     * confirmation dialog instead of checking guide progress.
     */
    private boolean autostartPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureWindow(false);
        // prefs must exist before the cards are built, because the auto-off switch and the audio
        // chips read it while they are constructed.
        prefs = new SleepPrefs(this);

        FrameLayout root = new FrameLayout(this);
        NightSkyView sky = new NightSkyView(this);
        sky.setAlpha(0.8f);
        // -1 for both sizes is MATCH_PARENT, so the star field fills the frame behind the scroll
        // view.
        root.addView(sky, new FrameLayout.LayoutParams(-1, -1));

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout content = Ui.column(this);
        content.setPadding(Ui.dp(this, 20), Ui.dp(this, 14), Ui.dp(this, 20), Ui.dp(this, 30));
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        padSystemBars(content);

        LinearLayout top = Ui.row(this);
        TextView back = Ui.text(this, "←", 24, Ui.TEXT_DIM);
        back.setPadding(0, Ui.dp(this, 2), Ui.dp(this, 14), Ui.dp(this, 2));
        back.setOnClickListener(view -> finish());
        top.addView(back);
        top.addView(Ui.text(this, "设置与授权", 26, Ui.TEXT));
        content.addView(top);

        TextView intro = Ui.body(this, "先让手机愿意在睡前接管。下面 7 项按顺序开启，缺一项都可能让自动流程停在半路。");
        LinearLayout.LayoutParams lpIntro = Ui.lp(this, -2, -2);
        lpIntro.topMargin = Ui.dp(this, 6);
        content.addView(intro, lpIntro);

        // The cards' dynamic text starts empty. It is filled by the refresh calls in onResume,
        // which always runs after onCreate.
        buildPermissionCard(content);
        buildTimeCard(content);
        buildAudioCard(content);
        buildAboutCard(content);
        setContentView(root);
    }

    private void buildPermissionCard(LinearLayout parent) {
        LinearLayout card = Ui.card(this);
        LinearLayout.LayoutParams lp = Ui.lp(this, -1, -2);
        lp.topMargin = Ui.dp(this, 18);
        parent.addView(card, lp);
        card.addView(Ui.label(this, "AUTO TAKEOVER · 7 STEPS"));
        TextView title = Ui.text(this, "让手机自己进入睡前模式", 23, Ui.TEXT);
        LinearLayout.LayoutParams lpTitle = Ui.lp(this, -2, -2);
        lpTitle.topMargin = Ui.dp(this, 8);
        card.addView(title, lpTitle);
        TextView summary = Ui.body(this, "全部开启后：T-15 发信息通知，T-10 弹窗引导你开始，5 分钟声音结束后自动熄屏。");
        LinearLayout.LayoutParams lpSummary = Ui.lp(this, -2, -2);
        lpSummary.topMargin = Ui.dp(this, 6);
        card.addView(summary, lpSummary);

        LinearLayout progressLine = Ui.row(this);
        LinearLayout.LayoutParams lpProgressLine = Ui.lp(this, -1, -2);
        lpProgressLine.topMargin = Ui.dp(this, 16);
        card.addView(progressLine, lpProgressLine);
        progressTitle = Ui.text(this, "", 12.5f, Ui.AMBER);
        progressTitle.setTypeface(Ui.medium());
        progressLine.addView(progressTitle);
        progressLine.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        progressSub = Ui.text(this, "", 10.5f, Ui.TEXT_FAINT);
        progressLine.addView(progressSub);

        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // The maximum matches the seven checks, so progress can be set straight from readyCount().
        progressBar.setMax(7);
        progressBar.setProgress(0);
        progressBar.setProgressTintList(ColorStateList.valueOf(Ui.AMBER));
        progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(0x443B3F62));
        LinearLayout.LayoutParams lpBar = Ui.lp(this, -1, 18);
        lpBar.topMargin = Ui.dp(this, 4);
        card.addView(progressBar, lpBar);

        nextScheduleText = Ui.text(this, "", 11.5f, Ui.LAVENDER);
        LinearLayout.LayoutParams lpNext = Ui.lp(this, -1, -2);
        lpNext.topMargin = Ui.dp(this, 8);
        card.addView(nextScheduleText, lpNext);

        guideButton = Ui.primaryButton(this, "开始逐项引导授权  →");
        LinearLayout.LayoutParams lpGuide = Ui.lp(this, -1, -2);
        lpGuide.topMargin = Ui.dp(this, 12);
        card.addView(guideButton, lpGuide);
        guideButton.setOnClickListener(view -> {
            // When all seven are ready, a tap only shows a toast; a guide started now would end at
            // once with no missing step.
            if (readyCount() == 7) {
                Toast.makeText(this, "7 项都已就绪，今晚会按流程提醒。", Toast.LENGTH_SHORT).show();
                return;
            }
            startGuide();
        });

        LinearLayout testLine = Ui.row(this);
        LinearLayout.LayoutParams lpTestLine = Ui.lp(this, -1, -2);
        lpTestLine.topMargin = Ui.dp(this, 8);
        card.addView(testLine, lpTestLine);
        TextView testReminder = Ui.ghostButton(this, "10 秒后测试提醒");
        testReminder.setTextSize(11.5f);
        testReminder.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        // false schedules the reminder test and true the takeover test, with the same 10-second
        // delay; see testAlarm.
        testReminder.setOnClickListener(view -> testAlarm(false));
        testLine.addView(testReminder);
        TextView testTakeover = Ui.ghostButton(this, "10 秒后测试弹窗");
        testTakeover.setTextSize(11.5f);
        LinearLayout.LayoutParams lpTestTakeover = new LinearLayout.LayoutParams(0, -2, 1);
        lpTestTakeover.leftMargin = Ui.dp(this, 8);
        testTakeover.setLayoutParams(lpTestTakeover);
        testTakeover.setOnClickListener(view -> testAlarm(true));
        testLine.addView(testTakeover);
        testStatusText = Ui.text(this, "", 10.5f, Ui.TEXT_FAINT);
        testStatusText.setLineSpacing(Ui.dp(this, 2), 1f);
        LinearLayout.LayoutParams lpTestStatus = Ui.lp(this, -1, -2);
        lpTestStatus.topMargin = Ui.dp(this, 6);
        card.addView(testStatusText, lpTestStatus);

        permissionList = Ui.column(this);
        LinearLayout.LayoutParams lpList = Ui.lp(this, -1, -2);
        lpList.topMargin = Ui.dp(this, 12);
        card.addView(permissionList, lpList);

        TextView note = Ui.text(this,
                "已开启的项也可以点进去管理。设置只保存在本机，不会上传。\n" +
                        "小米/红米等还需在「应用信息 → 其他权限 → 后台弹出界面」打开；它可能和悬浮窗不是一个开关。",
                10f, Ui.TEXT_FAINT);
        note.setLineSpacing(Ui.dp(this, 2), 1f);
        LinearLayout.LayoutParams lpNote = Ui.lp(this, -1, -2);
        lpNote.topMargin = Ui.dp(this, 9);
        card.addView(note, lpNote);

        View divider = Ui.divider(this);
        LinearLayout.LayoutParams lpDivider = Ui.lp(this, -1, 1);
        lpDivider.topMargin = Ui.dp(this, 14);
        lpDivider.bottomMargin = Ui.dp(this, 2);
        card.addView(divider, lpDivider);

        LinearLayout autoRow = Ui.row(this);
        LinearLayout.LayoutParams lpAutoRow = Ui.lp(this, -1, -2);
        lpAutoRow.topMargin = Ui.dp(this, 9);
        card.addView(autoRow, lpAutoRow);
        LinearLayout autoText = Ui.column(this);
        autoText.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        autoText.addView(Ui.text(this, "播放结束后自动锁屏", 13.5f, Ui.TEXT));
        TextView autoDesc = Ui.text(this, "关闭后仍会停止声音，但需要手动按电源键。", 10.5f, Ui.TEXT_FAINT);
        autoDesc.setPadding(0, Ui.dp(this, 3), 0, 0);
        autoText.addView(autoDesc);
        autoRow.addView(autoText);
        autoOffSwitch = new Switch(this);
        autoOffSwitch.setButtonTintList(ColorStateList.valueOf(Ui.AMBER));
        autoOffSwitch.setChecked(prefs.autoScreenOff());
        // Turning the switch on without device admin opens the admin screen at once. The guide is
        // stopped first, so on return onResume does not treat this as a guided step even though
        // guideIndex points at P_ADMIN. Turning it off only saves the preference, and the refresh
        // re-syncs the switch with the stored value.
        autoOffSwitch.setOnCheckedChangeListener((button, isChecked) -> {
            prefs.setAutoScreenOff(isChecked);
            if (isChecked && !PermissionHelper.isDeviceAdmin(this)) {
                guideActive = false;
                guideOpenedSetting = true;
                guideIndex = P_ADMIN;
                PermissionHelper.openDeviceAdmin(this);
            }
            refreshPermissionUi();
        });
        autoRow.addView(autoOffSwitch);
    }

    /**
     * Resets the state so that advanceGuide picks a step from scratch. Steps already granted are
     * skipped, so restarting after a partial run resumes at the first gap.
     */
    private void startGuide() {
        guideActive = true;
        guideIndex = -1;
        guideOpenedSetting = false;
        advanceGuide();
    }

    private void advanceGuide() {
        // Stops delayed posts that fire after the guide was cancelled by a row tap or a refusal,
        // or after the activity began finishing.
        if (!guideActive || isFinishing()) {
            return;
        }
        // Example: notifications and exact alarms granted but full-screen not gives next = 2
        // (P_FULLSCREEN). The refresh highlights row 2, and that step's settings screen opens.
        int next = firstMissing();
        if (next < 0) {
            guideActive = false;
            guideIndex = -1;
            refreshPermissionUi();
            Toast.makeText(this, "7 项都已开启。今晚 T-15 发信息通知，T-10 弹窗引导你开始。", Toast.LENGTH_LONG).show();
            return;
        }
        guideIndex = next;
        refreshPermissionUi();
        // Passing fromGuide = true sets guideOpenedSetting, so the return through onResume is
        // evaluated against this step.
        openPermission(next, true);
    }

    private void finishGuide(String message) {
        guideActive = false;
        guideIndex = -1;
        guideOpenedSetting = false;
        refreshPermissionUi();
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the lowest unmet index in P_ order, or -1 once all seven pass.
     */
    private int firstMissing() {
        for (int index = 0; index < 7; index++) {
            if (!granted(index)) {
                return index;
            }
        }
        return -1;
    }

    private int readyCount() {
        int count = 0;
        for (int index = 0; index < 7; index++) {
            if (granted(index)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Any index outside 0–6 counts as not granted.
     */
    private boolean granted(int type) {
        switch (type) {
            case P_NOTIFICATION:
                // The notification step needs both the runtime permission and an enabled reminder
                // channel. If the permission is granted but the channel is blocked, the step still
                // counts as missing.
                return PermissionHelper.canPostNotifications(this)
                        && !NotificationHelper.isReminderChannelBlocked(this);
            case P_EXACT:
                return PermissionHelper.canExactAlarm(this);
            case P_FULLSCREEN:
                return PermissionHelper.canFullScreen(this);
            case P_OVERLAY:
                return PermissionHelper.canOverlay(this);
            case P_ADMIN:
                return PermissionHelper.isDeviceAdmin(this);
            case P_BATTERY:
                return PermissionHelper.ignoringBattery(this);
            case P_AUTOSTART:
                // Autostart cannot be queried, so it counts as granted only after the user answers
                // "已开启" in showAutostartConfirm().
                return prefs.autostartConfirmed();
            default:
                return false;
        }
    }

    private void openPermission(int type, boolean fromGuide) {
        // Recording fromGuide here ties a guided launch to the check in onResume. Row taps pass
        // false, so returning from them never advances the guide.
        guideOpenedSetting = fromGuide;
        switch (type) {
            case P_NOTIFICATION:
                // On API 33+ without the permission, a runtime dialog is shown instead of a
                // settings page. guideOpenedSetting is cleared because the dialog also pauses and
                // resumes the activity, and the outcome has to come through
                // onRequestPermissionsResult rather than onResume. In every other case (older API,
                // or permission held but channel blocked) the notification settings open.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !PermissionHelper.canPostNotifications(this)) {
                    awaitingNotificationResult = fromGuide;
                    guideOpenedSetting = false;
                    PermissionHelper.requestNotificationPermission(this);
                } else {
                    PermissionHelper.openNotificationSettings(this);
                }
                break;
            case P_EXACT:
                PermissionHelper.openExactAlarmSettings(this);
                break;
            case P_FULLSCREEN:
                PermissionHelper.openFullScreenSettings(this);
                break;
            case P_OVERLAY:
                PermissionHelper.openOverlaySettings(this);
                break;
            case P_ADMIN:
                PermissionHelper.openDeviceAdmin(this);
                break;
            case P_BATTERY:
                PermissionHelper.openBatterySettings(this);
                break;
            case P_AUTOSTART:
                // The flag is set before leaving, so the next onResume asks the user to confirm.
                autostartPending = true;
                PermissionHelper.openAutostartSettings(this);
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds every dynamic view from live state instead of patching single views, so any change
     * can simply call it. The null check covers calls made before buildPermissionCard has created
     * the views.
     */
    private void refreshPermissionUi() {
        if (permissionList == null) {
            return;
        }
        int ready = readyCount();
        progressTitle.setText(ready + " / 7 已就绪");
        progressTitle.setTextColor(ready == 7 ? Ui.SUCCESS : Ui.AMBER);
        // Example: ready = 5 shows "5 / 7 已就绪" and "还差 2 项" in amber. At 7 both labels and the bar
        // switch to the success colour.
        progressSub.setText(ready == 7 ? "提醒链路完整" : "还差 " + (7 - ready) + " 项");
        progressSub.setTextColor(ready == 7 ? Ui.SUCCESS : Ui.TEXT_FAINT);
        progressBar.setProgress(ready);
        progressBar.setProgressTintList(ColorStateList.valueOf(ready == 7 ? Ui.SUCCESS : Ui.AMBER));
        if (ready == 7) {
            Ui.setEnabledAlpha(guideButton, false);
            guideButton.setText("全部已就绪  ✓");
        } else {
            Ui.setEnabledAlpha(guideButton, true);
            guideButton.setText("开始逐项引导授权  →");
        }

        // Rows are recreated on every refresh. Only the row whose index equals guideIndex, while a
        // guide runs, gets the active styling.
        permissionList.removeAllViews();
        for (int index = 0; index < 7; index++) {
            addPermissionRow(index, granted(index), guideActive && guideIndex == index);
        }
        if (autoOffSwitch != null) {
            autoOffSwitch.setChecked(prefs.autoScreenOff());
        }
        if (nextScheduleText != null) {
            String next = "下一次：" + AlarmScheduler.nextScheduleLabel(this);
            // Explains why a T-10 takeover will not fire tonight once the ritual is marked done.
            if (prefs.isTonightDone()) {
                next += "\n今晚已标记完成，T-10 不会触发；要重测请点下方「重置今晚的睡前仪式」。";
            }
            nextScheduleText.setText(next);
        }
        if (testStatusText != null) {
            // Takes the newest timestamp across the four alarm keys. 0 from all of them means
            // nothing has been recorded yet.
            long lastAny = Math.max(prefs.lastAlarm("reminder"), Math.max(prefs.lastAlarm("takeover"),
                    Math.max(prefs.lastAlarm("test_reminder"), prefs.lastAlarm("test_takeover"))));
            long lastTakeover = prefs.lastAlarm("takeover");
            String permission = "全屏通知：" + (PermissionHelper.canFullScreen(this) ? "已开启" : "未开启")
                    + " · 悬浮窗：" + (PermissionHelper.canOverlay(this) ? "已开启" : "未开启")
                    + "\n提醒渠道：" + (NotificationHelper.isReminderChannelBlocked(this) ? "被关闭" : "正常")
                    + " · 引导渠道：" + (NotificationHelper.isRitualChannelBlocked(this) ? "被关闭" : "正常")
                    + "\n上次 T-10：" + (lastTakeover == 0 ? "无记录" : formatAlarmTime(lastTakeover));
            if (lastAny == 0) {
                testStatusText.setText(permission + "\n还没有触发记录。可以点上方测试，锁屏或切到桌面观察。\n正式流程不需要 App 一直放后台；但不要「强行停止」安睡吧。");
            } else {
                testStatusText.setText(permission + "\n上次触发：" + formatAlarmTime(lastAny) + "\n不需要 App 常驻后台；系统闹钟会唤醒它。");
            }
        }
    }

    /**
     * The checks run in order and stop at the first blocker. Missing notification permission
     * triggers the request and returns. A blocked channel (reminder for the plain test, ritual for
     * the takeover test) opens notification settings and returns. Having both full-screen and
     * overlay off only warns, and the test is still scheduled 10_000 ms ahead.
     */
    private void testAlarm(boolean takeover) {
        if (!PermissionHelper.canPostNotifications(this)) {
            PermissionHelper.requestNotificationPermission(this);
            Toast.makeText(this, "先允许通知，再测试提醒。", Toast.LENGTH_LONG).show();
            return;
        }
        if ((!takeover && NotificationHelper.isReminderChannelBlocked(this))
                || (takeover && NotificationHelper.isRitualChannelBlocked(this))) {
            Toast.makeText(this, "对应的通知渠道被关闭了，请在系统通知设置里打开。", Toast.LENGTH_LONG).show();
            PermissionHelper.openNotificationSettings(this);
            return;
        }
        if (takeover && !PermissionHelper.canFullScreen(this) && !PermissionHelper.canOverlay(this)) {
            Toast.makeText(this, "全屏通知和后台弹出都没开启，测试可能只会显示通知。", Toast.LENGTH_LONG).show();
        }
        if (takeover) {
            AlarmScheduler.scheduleTestTakeover(this, 10_000L);
            testStatusText.setText("已安排：约 10 秒后测试 T-10 弹窗。\n请锁屏或切到桌面，观察是否出现「现在开始仪式」。");
        } else {
            AlarmScheduler.scheduleTestReminder(this, 10_000L);
            testStatusText.setText("已安排：约 10 秒后测试提醒。\n请锁屏或切到桌面，观察通知是否弹出。");
        }
        Toast.makeText(this, takeover ? "10 秒后测试 T-10 弹窗，请先锁屏/切到桌面。" : "10 秒后测试提醒，请先锁屏/切到桌面。", Toast.LENGTH_LONG).show();
    }

    /**
     * A matching YEAR and DAY_OF_YEAR prints "今天". Any other day prints month and day, with MONTH
     * + 1 because Calendar months start at 0, so March yields 3.
     */
    private String formatAlarmTime(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        Calendar now = Calendar.getInstance();
        String day = calendar.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && calendar.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR) ? "今天"
                : (calendar.get(Calendar.MONTH) + 1) + "月" + calendar.get(Calendar.DAY_OF_MONTH) + "日";
        return day + " " + Ui.two(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + Ui.two(calendar.get(Calendar.MINUTE))
                + ":" + Ui.two(calendar.get(Calendar.SECOND));
    }

    /**
     * Styling has three states: done wins over active, and active (the current guide step) wins
     * over pending.
     */
    private void addPermissionRow(int type, boolean done, boolean active) {
        LinearLayout row = Ui.row(this);
        row.setPadding(Ui.dp(this, 11), Ui.dp(this, 10), Ui.dp(this, 11), Ui.dp(this, 10));
        int fill = done ? 0x1F9DC8AE : active ? 0x26EAC58F : 0x33202443;
        int stroke = done ? 0x559DC8AE : active ? 0xAAEAC58F : 0x302B2F52;
        row.setBackground(Ui.ripple(this, Ui.roundedStroke(fill, stroke, 15, 1, this)));
        row.setClickable(true);

        // The displayed number is one-based, so index 0 appears as the first step.
        TextView number = Ui.text(this, Ui.two(type + 1), 10.5f, done ? Ui.SUCCESS : Ui.AMBER);
        number.setTypeface(Ui.medium());
        number.setGravity(Gravity.CENTER);
        number.setBackground(Ui.rounded(done ? 0x1F9DC8AE : 0x22EAC58F, 10, this));
        LinearLayout.LayoutParams lpNumber = new LinearLayout.LayoutParams(Ui.dp(this, 28), Ui.dp(this, 28));
        lpNumber.rightMargin = Ui.dp(this, 10);
        row.addView(number, lpNumber);

        LinearLayout text = Ui.column(this);
        text.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        text.addView(Ui.text(this, TITLES[type], 13.5f, Ui.TEXT));
        TextView desc = Ui.text(this, DESCRIPTIONS[type], 10.5f, Ui.TEXT_FAINT);
        desc.setPadding(0, Ui.dp(this, 3), 0, 0);
        desc.setLineSpacing(Ui.dp(this, 1), 1f);
        text.addView(desc);
        row.addView(text);

        TextView action = Ui.text(this, done ? "已开启" : ACTIONS[type], 10.5f, done ? Ui.SUCCESS : Ui.AMBER);
        action.setTypeface(done ? Ui.light() : Ui.medium());
        action.setGravity(Gravity.CENTER);
        action.setPadding(Ui.dp(this, 9), Ui.dp(this, 5), Ui.dp(this, 9), Ui.dp(this, 5));
        action.setBackground(Ui.rounded(done ? 0x1F9DC8AE : 0x22EAC58F, 10, this));
        row.addView(action);

        // Tapping a row cancels any running guide and opens just that setting with fromGuide =
        // false, so nothing advances on return. Rows that are already granted stay tappable so
        // their settings can still be managed.
        row.setOnClickListener(view -> {
            guideActive = false;
            guideIndex = -1;
            guideOpenedSetting = false;
            refreshPermissionUi();
            openPermission(type, false);
        });
        LinearLayout.LayoutParams lp = Ui.lp(this, -1, -2);
        lp.topMargin = Ui.dp(this, 7);
        permissionList.addView(row, lp);
    }

    private void buildTimeCard(LinearLayout parent) {
        LinearLayout card = Ui.card(this);
        LinearLayout.LayoutParams lp = Ui.lp(this, -1, -2);
        lp.topMargin = Ui.dp(this, 14);
        parent.addView(card, lp);
        card.addView(Ui.label(this, "睡眠窗口"));

        LinearLayout time = Ui.row(this);
        LinearLayout.LayoutParams lpTime = Ui.lp(this, -1, -2);
        lpTime.topMargin = Ui.dp(this, 8);
        card.addView(time, lpTime);
        bedtimeText = Ui.text(this, "22:30", 34, Ui.AMBER_SOFT);
        bedtimeText.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
        time.addView(bedtimeText);
        time.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        TextView setTime = Ui.ghostButton(this, "调整时间");
        // After a new bedtime is picked, the labels refresh and all alarms are rescheduled to the
        // new time.
        setTime.setOnClickListener(view -> new BedtimePickerDialog(this, prefs, bedtime -> {
            refreshTime();
            AlarmScheduler.scheduleAll(this);
        }).show());
        time.addView(setTime);

        timelineText = Ui.text(this, "", 11.5f, Ui.TEXT_DIM);
        LinearLayout.LayoutParams lpTimeline = Ui.lp(this, -1, -2);
        lpTimeline.topMargin = Ui.dp(this, 9);
        card.addView(timelineText, lpTimeline);
        TextView hint = Ui.text(this, "只允许 21:00 – 23:00，是希望夜里有一个固定的降落点，而不是另一条待办。", 10.5f, Ui.TEXT_FAINT);
        hint.setLineSpacing(Ui.dp(this, 3), 1f);
        LinearLayout.LayoutParams lpHint = Ui.lp(this, -1, -2);
        lpHint.topMargin = Ui.dp(this, 8);
        card.addView(hint, lpHint);
    }

    private void buildAudioCard(LinearLayout parent) {
        LinearLayout card = Ui.card(this);
        LinearLayout.LayoutParams lp = Ui.lp(this, -1, -2);
        lp.topMargin = Ui.dp(this, 12);
        parent.addView(card, lp);
        card.addView(Ui.label(this, "今晚的声音"));
        TextView title = Ui.text(this, "每天随机，也可以自己选", 19, Ui.TEXT);
        LinearLayout.LayoutParams lpTitle = Ui.lp(this, -2, -2);
        lpTitle.topMargin = Ui.dp(this, 8);
        card.addView(title, lpTitle);
        TextView summary = Ui.body(this, "7 段 5 分钟原创音频：呼吸、摇篮曲、轻音乐、故事、雨声、海军入睡法和眉心对焦。");
        LinearLayout.LayoutParams lpSummary = Ui.lp(this, -2, -2);
        lpSummary.topMargin = Ui.dp(this, 5);
        card.addView(summary, lpSummary);

        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout.LayoutParams lpScroll = Ui.lp(this, -1, -2);
        lpScroll.topMargin = Ui.dp(this, 11);
        card.addView(scroll, lpScroll);
        audioChips = Ui.row(this);
        scroll.addView(audioChips);
        refreshAudioChips();
    }

    /**
     * The chips are rebuilt after each selection. Mode "auto" highlights the random chip.
     * Otherwise the chip whose id equals the stored mode is highlighted, and a stored mode that
     * matches no id leaves every chip unselected.
     */
    private void refreshAudioChips() {
        if (audioChips == null) {
            return;
        }
        audioChips.removeAllViews();
        boolean auto = SleepPrefs.AUDIO_AUTO.equals(prefs.audioMode());
        TextView autoChip = Ui.pill(this, "每日随机", auto);
        autoChip.setOnClickListener(view -> {
            prefs.setAudioMode(SleepPrefs.AUDIO_AUTO);
            refreshAudioChips();
        });
        LinearLayout.LayoutParams lpAuto = new LinearLayout.LayoutParams(-2, -2);
        lpAuto.rightMargin = Ui.dp(this, 8);
        audioChips.addView(autoChip, lpAuto);

        for (AudioLibrary.SleepAudio audio : AudioLibrary.ALL) {
            TextView chip = Ui.pill(this, audio.shortTitle, !auto && audio.id.equals(prefs.audioMode()));
            chip.setOnClickListener(view -> {
                prefs.setAudioMode(audio.id);
                refreshAudioChips();
            });
            LinearLayout.LayoutParams lpChip = new LinearLayout.LayoutParams(-2, -2);
            lpChip.rightMargin = Ui.dp(this, 8);
            audioChips.addView(chip, lpChip);
        }
    }

    private void buildAboutCard(LinearLayout parent) {
        LinearLayout card = Ui.card(this);
        LinearLayout.LayoutParams lp = Ui.lp(this, -1, -2);
        lp.topMargin = Ui.dp(this, 12);
        parent.addView(card, lp);
        card.addView(Ui.label(this, "关于"));
        TextView version = Ui.text(this, "安睡吧 1.2.11", 17, Ui.TEXT);
        LinearLayout.LayoutParams lpVersion = Ui.lp(this, -2, -2);
        lpVersion.topMargin = Ui.dp(this, 8);
        card.addView(version, lpVersion);
        TextView credits = Ui.text(this, "7 段音频均为原创合成与本地中文语音生成，离线可用，不包含第三方版权音乐。所有偏好只保存在本机。", 11, Ui.TEXT_DIM);
        credits.setLineSpacing(Ui.dp(this, 3), 1f);
        LinearLayout.LayoutParams lpCredits = Ui.lp(this, -1, -2);
        lpCredits.topMargin = Ui.dp(this, 6);
        card.addView(credits, lpCredits);

        TextView resetRitual = Ui.text(this, "重置今晚的睡前仪式", 11.5f, Ui.AMBER);
        resetRitual.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 4));
        resetRitual.setOnClickListener(view -> {
            // Clearing tonight's state and rescheduling lets the T-10 takeover fire again. The
            // refresh also removes the "tonight done" note.
            prefs.resetRitual();
            AlarmScheduler.scheduleAll(this);
            refreshPermissionUi();
            Toast.makeText(this, "今晚的完成状态已清除，已重新安排下一次提醒。", Toast.LENGTH_LONG).show();
        });
        card.addView(resetRitual);

        TextView privacy = Ui.text(this, "权限只用于提醒、T-10 弹窗引导和自动锁屏；应用不申请网络权限。", 10, Ui.TEXT_FAINT);
        privacy.setLineSpacing(Ui.dp(this, 2), 1f);
        LinearLayout.LayoutParams lpPrivacy = Ui.lp(this, -1, -2);
        lpPrivacy.topMargin = Ui.dp(this, 8);
        card.addView(privacy, lpPrivacy);

        TextView preview = Ui.ghostButton(this, "预览今晚的睡前仪式");
        LinearLayout.LayoutParams lpPreview = Ui.lp(this, -1, -2);
        lpPreview.topMargin = Ui.dp(this, 12);
        card.addView(preview, lpPreview);
        // Opens the wind-down screen in preview mode and passes the current bedtime minutes.
        preview.setOnClickListener(view -> startActivity(new Intent(this, WindDownActivity.class)
                .putExtra("preview", true)
                .putExtra("bedtime", prefs.bedtimeMinutes())));
    }

    /**
     * The dialog cannot be cancelled, so the user must answer. The pending flag is cleared first,
     * so a later resume does not reopen it.
     */
    private void showAutostartConfirm() {
        autostartPending = false;
        new AlertDialog.Builder(this)
                .setTitle("自启动已开启？")
                .setMessage("Android 没有统一的自启动授权接口。\n请在刚才的页面允许「自启动 / 后台活动」，再回到这里确认。")
                .setCancelable(false)
                .setPositiveButton("已开启", (dialog, which) -> {
                    prefs.setAutostartConfirmed(true);
                    // During a guide, "yes" clears guideIndex so the autostart row loses its
                    // highlight, then continues after 450 ms. Outside a guide it only refreshes.
                    if (guideActive) {
                        guideIndex = -1;
                        refreshPermissionUi();
                        handler.postDelayed(this::advanceGuide, 450);
                    } else {
                        refreshPermissionUi();
                    }
                })
                .setNegativeButton("还没", (dialog, which) -> {
                    // "Not yet" stores false, so the step stays missing, and it ends any running
                    // guide with an explanation.
                    prefs.setAutostartConfirmed(false);
                    if (guideActive) {
                        finishGuide("自启动未确认。没有它，系统清理后台后可能收不到 T-10 引导。");
                    } else {
                        refreshPermissionUi();
                    }
                })
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the activity returns to the foreground. Alarms are rescheduled and all
        // views re-read, because permissions and prefs may have changed in system settings
        // meanwhile.
        AlarmScheduler.scheduleAll(this);
        refreshTime();
        refreshAudioChips();
        refreshPermissionUi();

        // The autostart confirmation takes priority and returns before the guide check. Clearing
        // guideOpenedSetting keeps a later resume from judging the autostart step on its own.
        if (autostartPending) {
            guideOpenedSetting = false;
            showAutostartConfirm();
            return;
        }
        // Back from a settings page opened by the guide: continue if granted, otherwise stop the guide.
        if (guideActive && guideOpenedSetting && guideIndex >= 0) {
            guideOpenedSetting = false;
            // guideIndex goes to -1 before the delayed advance. A second resume in the 650 ms gap
            // then fails the guideIndex >= 0 test and cannot run this check twice.
            if (granted(guideIndex)) {
                guideIndex = -1;
                handler.postDelayed(this::advanceGuide, 650);
            } else {
                finishGuide("这项还没有开启。可以再点一次，或从对应行进入系统设置。");
            }
        }
    }

    /**
     * The null checks allow calls made before the time card has been built.
     */
    private void refreshTime() {
        int bedtime = prefs.bedtimeMinutes();
        if (bedtimeText != null) {
            bedtimeText.setText(Ui.hm(bedtime));
        }
        if (timelineText != null) {
            // The offsets are in the same units as bedtimeMinutes: a bedtime of 1350 passes 1335,
            // 1340 and 1350.
            timelineText.setText(Ui.hm(bedtime - 15) + " 温柔提醒   ·   "
                    + Ui.hm(bedtime - 10) + " 全屏接管   ·   "
                    + Ui.hm(bedtime) + " 助眠 5 分钟");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only results with request code 9001 are handled as the notification step; results for
        // any other request code leave the guide untouched.
        if (requestCode != 9001) {
            return;
        }
        awaitingNotificationResult = false;
        refreshPermissionUi();
        // Only the guide's notification step reacts here. granted() also checks the reminder
        // channel, so granting the permission while that channel is off still ends the guide.
        if (guideActive && guideIndex == P_NOTIFICATION) {
            if (granted(P_NOTIFICATION)) {
                guideIndex = -1;
                handler.postDelayed(this::advanceGuide, 650);
            } else {
                finishGuide("通知或「睡前提醒」渠道没有开启。没有通知，T-15 的提醒就只能靠打开应用时看到。");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending guide advances so none of them run against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
    }
}
