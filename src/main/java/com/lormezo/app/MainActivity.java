/*
 * Runs the app's main screen. onCreate builds the whole view tree in code, stores the views that
 * change in fields, and then calls refreshAll so that SleepPrefs and the permission checks fill
 * them in. A one-second ticker on the main looper keeps the bedtime countdown current. It is
 * posted in onResume and removed in onPause. A MediaPlayer plays the 15-second preview of
 * tonight's sound, and a delayed callback stops it. A few views are found again by their tags
 * rather than through fields, using a recursive tag search.
 */
package com.lormezo.app;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Each build method adds one section to the page in order. After that, the refresh methods only
 * change text, colours and visibility, except for the chip row and the timeline row, which they
 * rebuild.
 */
public class MainActivity extends SleepActivity {
    /**
     * The handler is bound to the main looper, so the ticker and the preview stop both run on the
     * UI thread where they touch views and the player.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SleepPrefs prefs;
    /**
     * This flag keeps the ticker from being posted twice. onResume posts it only while the flag is
     * false, and onPause clears the flag after removing the callback. Without it, a second
     * self-reposting chain would update the clock twice per second.
     */
    private boolean tickerStarted;

    /**
     * These fields are assigned once by the build methods in onCreate and then read by refreshAll
     * and updateClock. They must exist before the first refresh.
     */
    private TextView countdown;
    private TextView countdownLabel;
    private TextView heroHint;
    private TextView bedtimeText;
    private TextView bedtimeSub;
    private LinearLayout setupBanner;
    private TextView setupBannerText;
    private LinearLayout missedBanner;
    private TextView audioTitle;
    private TextView audioSub;
    private LinearLayout audioChips;
    private LinearLayout setupRows;
    private TextView setupSummary;
    private TextView previewButton;
    private TextView startButton;

    /**
     * The player is non-null only between a successful start in togglePreview and the next
     * stopPreview. togglePreview uses this to decide whether a tap starts or stops the preview.
     */
    private MediaPlayer previewPlayer;
    private int previewSeconds;
    /**
     * This is kept as one field so that handler.removeCallbacks, which matches by Runnable
     * instance, can cancel exactly the stop that was posted.
     */
    private final Runnable previewStop = this::stopPreview;

    /**
     * The ticker reposts itself every 1000 ms after each update. It keeps running until onPause or
     * onDestroy removes it from the handler.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            updateClock();
            handler.postDelayed(this, 1000L);
        }
    };

    /**
     * The order matters here. Prefs and the alarm schedule are set up before any view is built,
     * and all build methods must run before refreshAll dereferences their fields.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureWindow(false);
        prefs = new SleepPrefs(this);
        // This runs before the first refresh so that the missed-ritual check in updateClock sees
        // the reset state.
        prefs.resetRitualIfNeeded();
        NotificationHelper.ensureChannels(this);
        // Alarms are rescheduled on every launch, but only while reminders are enabled in prefs.
        if (prefs.reminderEnabled()) AlarmScheduler.scheduleAll(this);

        // The FrameLayout stacks children in the order they are added, so the night sky is drawn
        // behind the scrolling page.
        FrameLayout root = new FrameLayout(this);
        root.addView(new NightSkyView(this), new FrameLayout.LayoutParams(-1, -1));

        ScrollView scrollView = new ScrollView(this);
        // fillViewport stretches the page to the full screen height when its content is shorter
        // than the screen.
        scrollView.setFillViewport(true);
        scrollView.setClipToPadding(false);
        scrollView.setVerticalScrollBarEnabled(false);
        root.addView(scrollView, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout page = Ui.column(this);
        page.setPadding(Ui.dp(this, 20), Ui.dp(this, 12), Ui.dp(this, 20), Ui.dp(this, 30));
        // The layout params are match-parent width and wrap-content height, so the ScrollView can
        // scroll a page taller than the screen.
        scrollView.addView(page, new FrameLayout.LayoutParams(-1, -2));
        padSystemBars(page);

        // The call order here is the top-to-bottom order of the sections on the page.
        buildTopBar(page);
        buildHero(page);
        buildSetupBanner(page);
        buildMissedBanner(page);
        buildBedtimeCard(page);
        buildAudioCard(page);
        buildRitualCard(page);
        buildSetupCard(page);
        buildFooter(page);

        setContentView(root);
        // This fills every section from prefs and permission state right after the views exist.
        refreshAll();

        // The notification permission is requested automatically only once per install. The
        // first-run flag is set before the delayed request, so relaunching or recreating the
        // activity does not ask again even if the user declined.
        if (!PermissionHelper.canPostNotifications(this) && !prefs.firstRunDone()) {
            prefs.setFirstRunDone();
            root.postDelayed(() -> PermissionHelper.requestNotificationPermission(this), 900L);
        }
    }

    private void buildTopBar(LinearLayout page) {
        LinearLayout top = Ui.row(this);
        top.addView(Ui.text(this, "☾", 24, Ui.AMBER));
        TextView brand = Ui.text(this, "安睡吧", 17, Ui.TEXT);
        brand.setLetterSpacing(0.18f);
        brand.setTypeface(Ui.light());
        LinearLayout.LayoutParams brandLp = Ui.lp(this, -2, -2);
        brandLp.leftMargin = Ui.dp(this, 8);
        top.addView(brand, brandLp);
        // A zero-width spacer with weight 1 takes all the free width, which pushes the settings
        // button to the right edge. The same pattern recurs in each card header.
        top.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        TextView settings = Ui.text(this, "设置", 12.5f, Ui.TEXT_DIM);
        settings.setPadding(Ui.dp(this, 13), Ui.dp(this, 7), Ui.dp(this, 13), Ui.dp(this, 7));
        settings.setBackground(Ui.ripple(this, Ui.roundedStroke(0x221C2140, Ui.LINE, 14, 1, this)));
        settings.setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        top.addView(settings);
        page.addView(top);

        // getDayOfWeek().getValue() runs from 1 for Monday to 7 for Sunday, so subtracting 1
        // indexes the seven-entry array. For example, Sunday gives 7 - 1 = 6, the last entry.
        LocalDate today = LocalDate.now();
        String[] weeks = {"一", "二", "三", "四", "五", "六", "日"};
        TextView date = Ui.text(this,
                today.getMonthValue() + "月" + today.getDayOfMonth() + "日 · 周"
                        + weeks[today.getDayOfWeek().getValue() - 1],
                11.5f, Ui.LAVENDER_DIM);
        date.setLetterSpacing(0.08f);
        LinearLayout.LayoutParams dateLp = Ui.lp(this, -2, -2);
        dateLp.topMargin = Ui.dp(this, 29);
        page.addView(date, dateLp);

        TextView title = Ui.text(this, "今晚，慢慢睡", 33, Ui.TEXT);
        title.setLetterSpacing(0.05f);
        title.setTypeface(Ui.light());
        LinearLayout.LayoutParams titleLp = Ui.lp(this, -2, -2);
        titleLp.topMargin = Ui.dp(this, 7);
        page.addView(title, titleLp);
        TextView intro = Ui.body(this, "把入睡交给一段安静的时间。");
        LinearLayout.LayoutParams introLp = Ui.lp(this, -2, -2);
        introLp.topMargin = Ui.dp(this, 7);
        page.addView(intro, introLp);
    }

    /**
     * The hero holds the countdown label, the digits and the hint, which updateClock overwrites
     * each second. Its bottom pill is tagged "timeline" rather than kept in a field, and
     * refreshBedtime later finds it by searching the window.
     */
    private void buildHero(LinearLayout page) {
        FrameLayout hero = new FrameLayout(this);
        hero.setBackground(Ui.gradient(0xFF191C3A, 0xFF0E1126, 27, this));
        hero.setClipToOutline(true);
        hero.setElevation(Ui.dp(this, 2));
        LinearLayout.LayoutParams heroLp = Ui.lp(this, -1, 236);
        heroLp.topMargin = Ui.dp(this, 22);
        page.addView(hero, heroLp);
        hero.addView(new MoonSceneView(this), new FrameLayout.LayoutParams(-1, -1));

        LinearLayout stack = Ui.column(this);
        stack.setPadding(Ui.dp(this, 20), Ui.dp(this, 18), Ui.dp(this, 20), Ui.dp(this, 16));
        hero.addView(stack, new FrameLayout.LayoutParams(-1, -1));
        countdownLabel = Ui.label(this, "距离睡前提醒");
        stack.addView(countdownLabel);
        countdown = Ui.text(this, "00:00:00", 31, Ui.TEXT);
        countdown.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
        countdown.setLetterSpacing(0.10f);
        LinearLayout.LayoutParams countdownLp = Ui.lp(this, -2, -2);
        countdownLp.topMargin = Ui.dp(this, 7);
        stack.addView(countdown, countdownLp);
        heroHint = Ui.text(this, "", 12, Ui.TEXT_DIM);
        LinearLayout.LayoutParams hintLp = Ui.lp(this, -2, -2);
        hintLp.topMargin = Ui.dp(this, 6);
        stack.addView(heroHint, hintLp);
        // A weight-1 spacer in this vertical column takes the leftover height, so the timeline
        // pill sits at the bottom of the hero.
        stack.addView(new View(this), new LinearLayout.LayoutParams(0, 0, 1));

        TextView timeline = Ui.text(this, "", 10.5f, Ui.LAVENDER);
        timeline.setTag("timeline");
        timeline.setPadding(Ui.dp(this, 11), Ui.dp(this, 7), Ui.dp(this, 11), Ui.dp(this, 7));
        timeline.setBackground(Ui.rounded(0x6610142B, 12, this));
        stack.addView(timeline);
    }

    /**
     * The banner is always built visible. refreshSetup hides it once every setup item is done and
     * otherwise rewrites its text with the count. Tapping it opens SettingsActivity.
     */
    private void buildSetupBanner(LinearLayout page) {
        setupBanner = Ui.row(this);
        setupBanner.setPadding(Ui.dp(this, 13), Ui.dp(this, 10), Ui.dp(this, 13), Ui.dp(this, 10));
        setupBanner.setBackground(Ui.ripple(this, Ui.roundedStroke(0x22EAC58F, 0x33EAC58F, 14, 1, this)));
        setupBanner.setClickable(true);
        LinearLayout.LayoutParams lp = Ui.lp(this, -1, -2);
        lp.topMargin = Ui.dp(this, 10);
        page.addView(setupBanner, lp);
        View dot = new View(this);
        dot.setBackground(Ui.rounded(Ui.AMBER, 4, this));
        LinearLayout.LayoutParams dotLp = new LinearLayout.LayoutParams(Ui.dp(this, 6), Ui.dp(this, 6));
        dotLp.rightMargin = Ui.dp(this, 9);
        setupBanner.addView(dot, dotLp);
        setupBannerText = Ui.text(this, "睡前引导还需设置", 11.5f, Ui.AMBER_SOFT);
        setupBanner.addView(setupBannerText, new LinearLayout.LayoutParams(0, -2, 1));
        setupBanner.addView(Ui.text(this, "去完善  →", 11, Ui.AMBER));
        setupBanner.setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
    }

    /**
     * The banner starts out GONE, and only updateClock makes it visible. Tapping it opens the
     * ritual with preview set to false, unlike the start button.
     */
    private void buildMissedBanner(LinearLayout page) {
        missedBanner = Ui.row(this);
        missedBanner.setPadding(Ui.dp(this, 13), Ui.dp(this, 10), Ui.dp(this, 13), Ui.dp(this, 10));
        missedBanner.setBackground(Ui.ripple(this, Ui.roundedStroke(0x26D8A2A2, 0x55D8A2A2, 14, 1, this)));
        missedBanner.setClickable(true);
        missedBanner.setVisibility(View.GONE);
        LinearLayout.LayoutParams lp = Ui.lp(this, -1, -2);
        lp.topMargin = Ui.dp(this, 10);
        page.addView(missedBanner, lp);
        View dot = new View(this);
        dot.setBackground(Ui.rounded(Ui.DANGER, 4, this));
        LinearLayout.LayoutParams dotLp = new LinearLayout.LayoutParams(Ui.dp(this, 6), Ui.dp(this, 6));
        dotLp.rightMargin = Ui.dp(this, 9);
        missedBanner.addView(dot, dotLp);
        missedBanner.addView(Ui.text(this, "今晚的 10 分钟引导已过 · 现在开始仪式", 11.5f, 0xFFE7B9A8), new LinearLayout.LayoutParams(0, -2, 1));
        missedBanner.addView(Ui.text(this, "现在开始  →", 11, Ui.AMBER));
        missedBanner.setOnClickListener(v -> openRitual(false));
    }

    /**
     * The marks row is tagged "timeline_row" and left empty here; refreshBedtime fills it. Both
     * the whole card and the time row open the bedtime picker.
     */
    private void buildBedtimeCard(LinearLayout page) {
        LinearLayout card = Ui.card(this);
        LinearLayout.LayoutParams lp = Ui.lp(this, -1, -2);
        lp.topMargin = Ui.dp(this, 14);
        page.addView(card, lp);

        LinearLayout top = Ui.row(this);
        top.addView(Ui.label(this, "今晚入睡时间"));
        top.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        TextView adjust = Ui.text(this, "调整", 11.5f, Ui.AMBER);
        adjust.setPadding(Ui.dp(this, 11), Ui.dp(this, 6), Ui.dp(this, 11), Ui.dp(this, 6));
        adjust.setBackground(Ui.rounded(0x22EAC58F, 11, this));
        adjust.setOnClickListener(v -> showBedtimePicker());
        top.addView(adjust);
        card.addView(top);

        LinearLayout row = Ui.row(this);
        row.setPadding(0, Ui.dp(this, 7), 0, 0);
        bedtimeText = Ui.text(this, "22:30", 40, Ui.AMBER_SOFT);
        bedtimeText.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
        bedtimeText.setLetterSpacing(0.04f);
        row.addView(bedtimeText);
        LinearLayout info = Ui.column(this);
        LinearLayout.LayoutParams infoLp = new LinearLayout.LayoutParams(0, -2, 1);
        infoLp.leftMargin = Ui.dp(this, 16);
        row.addView(info, infoLp);
        info.addView(Ui.text(this, "21:00 – 23:00 可选", 11.5f, Ui.TEXT_DIM));
        bedtimeSub = Ui.text(this, "", 11, Ui.TEXT_FAINT);
        bedtimeSub.setPadding(0, Ui.dp(this, 5), 0, 0);
        info.addView(bedtimeSub);
        card.addView(row);

        View divider = Ui.divider(this);
        LinearLayout.LayoutParams divLp = new LinearLayout.LayoutParams(-1, Ui.dp(this, 1));
        divLp.topMargin = Ui.dp(this, 13);
        divLp.bottomMargin = Ui.dp(this, 13);
        card.addView(divider, divLp);
        LinearLayout marks = Ui.row(this);
        marks.setTag("timeline_row");
        card.addView(marks);
        card.setOnClickListener(v -> showBedtimePicker());
        row.setOnClickListener(v -> showBedtimePicker());
    }

    /**
     * The chip row sits inside a HorizontalScrollView, so any number of sounds fits in one line.
     * buildAudioChips clears and refills it.
     */
    private void buildAudioCard(LinearLayout page) {
        LinearLayout card = Ui.card(this);
        LinearLayout.LayoutParams lp = Ui.lp(this, -1, -2);
        lp.topMargin = Ui.dp(this, 12);
        page.addView(card, lp);
        LinearLayout top = Ui.row(this);
        top.addView(Ui.label(this, "今晚的声音"));
        top.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        previewButton = Ui.text(this, "试听 15 秒", 11.5f, Ui.AMBER);
        previewButton.setPadding(Ui.dp(this, 10), Ui.dp(this, 6), Ui.dp(this, 10), Ui.dp(this, 6));
        previewButton.setBackground(Ui.rounded(0x22EAC58F, 11, this));
        previewButton.setOnClickListener(v -> togglePreview());
        top.addView(previewButton);
        card.addView(top);

        audioTitle = Ui.text(this, "", 23, Ui.TEXT);
        LinearLayout.LayoutParams titleLp = Ui.lp(this, -2, -2);
        titleLp.topMargin = Ui.dp(this, 9);
        card.addView(audioTitle, titleLp);
        audioSub = Ui.body(this, "");
        LinearLayout.LayoutParams subLp = Ui.lp(this, -2, -2);
        subLp.topMargin = Ui.dp(this, 5);
        card.addView(audioSub, subLp);

        HorizontalScrollView chipsScroll = new HorizontalScrollView(this);
        chipsScroll.setHorizontalScrollBarEnabled(false);
        chipsScroll.setClipToPadding(false);
        LinearLayout.LayoutParams chipLp = Ui.lp(this, -1, -2);
        chipLp.topMargin = Ui.dp(this, 12);
        card.addView(chipsScroll, chipLp);
        audioChips = Ui.row(this);
        chipsScroll.addView(audioChips);
    }

    /**
     * The start button calls the no-argument openRitual, which opens the ritual as a preview.
     */
    private void buildRitualCard(LinearLayout page) {
        LinearLayout card = Ui.card(this);
        LinearLayout.LayoutParams lp = Ui.lp(this, -1, -2);
        lp.topMargin = Ui.dp(this, 12);
        page.addView(card, lp);
        LinearLayout top = Ui.row(this);
        top.addView(Ui.label(this, "睡前仪式"));
        top.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        top.addView(Ui.text(this, "约 3 分钟", 11, Ui.TEXT_FAINT));
        card.addView(top);

        TextView title = Ui.text(this, "刷牙 · 如厕 · 关灯", 23, Ui.TEXT);
        LinearLayout.LayoutParams titleLp = Ui.lp(this, -2, -2);
        titleLp.topMargin = Ui.dp(this, 9);
        card.addView(title, titleLp);
        TextView body = Ui.body(this, "做完三件小事，调暗屏幕和音量，然后把手机放下。");
        LinearLayout.LayoutParams bodyLp = Ui.lp(this, -2, -2);
        bodyLp.topMargin = Ui.dp(this, 5);
        card.addView(body, bodyLp);

        LinearLayout steps = Ui.row(this);
        LinearLayout.LayoutParams stepsLp = Ui.lp(this, -1, -2);
        stepsLp.topMargin = Ui.dp(this, 12);
        card.addView(steps, stepsLp);
        addMiniStep(steps, "01", "洗漱", 0);
        addMiniStep(steps, "02", "光线", 1);
        addMiniStep(steps, "03", "放下", 2);

        startButton = Ui.primaryButton(this, "开始今晚的睡前仪式  →");
        LinearLayout.LayoutParams actionLp = Ui.lp(this, -1, -2);
        actionLp.topMargin = Ui.dp(this, 14);
        card.addView(startButton, actionLp);
        startButton.setOnClickListener(v -> openRitual());
        TextView safety = Ui.text(this, "现在体验，不会改动定时；真正引导会在睡前 10 分钟弹出。", 10.5f, Ui.TEXT_FAINT);
        safety.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams safetyLp = Ui.lp(this, -1, -2);
        safetyLp.topMargin = Ui.dp(this, 9);
        card.addView(safety, safetyLp);
    }

    /**
     * Each step takes an equal share of the row through weight 1. The left margin is only added
     * from the second step on, so the gaps fall between steps and not before the first one.
     */
    private void addMiniStep(LinearLayout row, String number, String label, int index) {
        LinearLayout step = Ui.column(this);
        step.setPadding(Ui.dp(this, 11), Ui.dp(this, 9), Ui.dp(this, 11), Ui.dp(this, 9));
        step.setBackground(Ui.rounded(0x33202443, 13, this));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
        if (index > 0) lp.leftMargin = Ui.dp(this, 8);
        row.addView(step, lp);
        TextView n = Ui.text(this, number, 10, Ui.LAVENDER_DIM);
        n.setLetterSpacing(0.12f);
        step.addView(n);
        TextView l = Ui.text(this, label, 13, Ui.TEXT);
        l.setPadding(0, Ui.dp(this, 3), 0, 0);
        step.addView(l);
    }

    /**
     * The seven rows are added in a fixed order. refreshSetup pairs row i with entry i of its
     * completed array, so the two lists must stay in the same order and length.
     */
    private void buildSetupCard(LinearLayout page) {
        LinearLayout card = Ui.card(this);
        LinearLayout.LayoutParams lp = Ui.lp(this, -1, -2);
        lp.topMargin = Ui.dp(this, 12);
        page.addView(card, lp);
        LinearLayout top = Ui.row(this);
        top.addView(Ui.label(this, "睡前引导"));
        top.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        setupSummary = Ui.text(this, "", 11, Ui.AMBER);
        top.addView(setupSummary);
        card.addView(top);
        TextView info = Ui.body(this, "T-15 发一条信息通知；T-10 弹窗引导你开始仪式，播放结束后锁屏。");
        LinearLayout.LayoutParams infoLp = Ui.lp(this, -2, -2);
        infoLp.topMargin = Ui.dp(this, 7);
        card.addView(info, infoLp);

        setupRows = Ui.column(this);
        LinearLayout.LayoutParams rowsLp = Ui.lp(this, -1, -2);
        rowsLp.topMargin = Ui.dp(this, 6);
        card.addView(setupRows, rowsLp);
        // On API 33 and later, notifications need a runtime permission, so it is requested while
        // missing. Otherwise, for example on older versions or when the permission is granted but
        // a channel is blocked, the system notification settings are opened instead.
        addSetupRow("通知", "接收 15 分钟提醒", () -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !PermissionHelper.canPostNotifications(this)) {
                PermissionHelper.requestNotificationPermission(this);
            } else {
                PermissionHelper.openNotificationSettings(this);
            }
        });
        addSetupRow("精确闹钟", "准点触发，不被系统延后", () -> PermissionHelper.openExactAlarmSettings(this));
        addSetupRow("全屏通知", "锁屏时也能弹出仪式", () -> PermissionHelper.openFullScreenSettings(this));
        addSetupRow("后台弹出", "自动切换到安睡吧", () -> PermissionHelper.openOverlaySettings(this));
        addSetupRow("自动息屏", "5 分钟后自动锁屏", () -> PermissionHelper.openDeviceAdmin(this));
        addSetupRow("电池优化", "避免夜间被省电策略打断", () -> PermissionHelper.openBatterySettings(this));
        addSetupRow("自启动", "允许系统后台唤醒（到设置里确认）", () -> startActivity(new Intent(this, SettingsActivity.class)));
    }

    /**
     * The dot and status views are tagged "dot" and "status" so that refreshSetup can find them
     * inside each row without keeping references.
     */
    private void addSetupRow(String title, String subtitle, Runnable action) {
        LinearLayout row = Ui.row(this);
        row.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
        row.setClickable(true);
        row.setBackground(Ui.ripple(this, Ui.rounded(0x00181C36, 10, this)));
        View dot = new View(this);
        dot.setTag("dot");
        dot.setBackground(Ui.rounded(0x66EAC58F, 4, this));
        LinearLayout.LayoutParams dotLp = new LinearLayout.LayoutParams(Ui.dp(this, 7), Ui.dp(this, 7));
        dotLp.rightMargin = Ui.dp(this, 10);
        row.addView(dot, dotLp);
        LinearLayout text = Ui.column(this);
        text.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        text.addView(Ui.text(this, title, 13, Ui.TEXT));
        TextView s = Ui.text(this, subtitle, 10.5f, Ui.TEXT_FAINT);
        s.setPadding(0, Ui.dp(this, 2), 0, 0);
        text.addView(s);
        row.addView(text);
        TextView status = Ui.text(this, "", 10.5f, Ui.AMBER);
        status.setTag("status");
        row.addView(status);
        row.setOnClickListener(v -> action.run());
        setupRows.addView(row);
    }

    private void buildFooter(LinearLayout page) {
        TextView footer = Ui.text(this, "所有声音均在本地合成 · 无广告 · 不上传数据\n☾  晚安，是今天最后一件事", 10.5f, Ui.TEXT_FAINT);
        footer.setGravity(Gravity.CENTER);
        footer.setLineSpacing(Ui.dp(this, 4), 1f);
        LinearLayout.LayoutParams lp = Ui.lp(this, -1, -2);
        lp.topMargin = Ui.dp(this, 22);
        page.addView(footer, lp);
    }

    /**
     * The order matters: updateClock reads the bedtime again from prefs, so it is consistent with
     * what refreshBedtime has just shown.
     */
    private void refreshAll() {
        refreshBedtime();
        refreshAudio();
        refreshSetup();
        updateClock();
    }

    /**
     * The bedtime is stored as minutes since midnight, the same encoding updateClock splits with /
     * 60 and % 60. The reminder and guide times are 15 and 10 minutes earlier. For example, 1350
     * (22:30) gives 1335 (22:15) and 1340 (22:20).
     */
    private void refreshBedtime() {
        int bedtime = prefs.bedtimeMinutes();
        bedtimeText.setText(Ui.hm(bedtime));
        int remind = bedtime - 15;
        int guide = bedtime - 10;
        bedtimeSub.setText(AlarmScheduler.nextScheduleLabel(this));

        // bedtimeText sits in the time row, which sits in the bedtime card, so two getParent calls
        // reach the card and scope the tag search to it. This cast depends on that nesting.
        LinearLayout parent = (LinearLayout) bedtimeText.getParent().getParent();
        LinearLayout marks = (LinearLayout) findTagged(parent, "timeline_row");
        if (marks != null) {
            // The three marks are removed and rebuilt on each refresh, so repeated refreshes never
            // add more than three items.
            marks.removeAllViews();
            addTimeline(marks, Ui.hm(remind), "温柔提醒", 0);
            addTimeline(marks, Ui.hm(guide), "弹窗引导", 1);
            addTimeline(marks, Ui.hm(bedtime), "助眠 5 分钟", 2);
        }
        // The hero pill is not under the bedtime card, so it is searched from the window's decor
        // view. If no view carries the tag, the instanceof check skips the update.
        View hero = findTagged(getWindow().getDecorView(), "timeline");
        if (hero instanceof TextView) {
            ((TextView) hero).setText("☾  " + Ui.hm(remind) + " 提醒  ·  " + Ui.hm(guide) + " 引导  ·  " + Ui.hm(bedtime) + " 入睡");
        }
    }

    /**
     * Items get equal weight in the row. The dot colour follows the index: 0 is amber for the
     * reminder, 1 is lavender for the guide, and anything else is the success colour for bedtime.
     */
    private void addTimeline(LinearLayout row, String time, String label, int index) {
        LinearLayout item = Ui.column(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
        if (index > 0) lp.leftMargin = Ui.dp(this, 8);
        row.addView(item, lp);
        item.addView(Ui.text(this, "●", 8, index == 0 ? Ui.AMBER : index == 1 ? Ui.LAVENDER : Ui.SUCCESS));
        TextView t = Ui.text(this, time, 13, Ui.TEXT);
        t.setPadding(0, Ui.dp(this, 4), 0, 0);
        item.addView(t);
        TextView l = Ui.text(this, label, 10, Ui.TEXT_FAINT);
        l.setPadding(0, Ui.dp(this, 2), 0, 0);
        item.addView(l);
    }

    private void refreshAudio() {
        AudioLibrary.SleepAudio audio = AudioLibrary.forTonight(this);
        audioTitle.setText(audio.title);
        audioSub.setText(AudioLibrary.selectionLabel(this) + "  ·  5 分钟后自动停止");
        buildAudioChips();
    }

    /**
     * The chip row is rebuilt from scratch. The random chip is highlighted only when the mode
     * equals AUDIO_AUTO; otherwise the single sound whose id equals the stored mode is
     * highlighted. If the stored mode matches none of them, no chip is shown as selected.
     */
    private void buildAudioChips() {
        if (audioChips == null) return;
        audioChips.removeAllViews();
        boolean auto = SleepPrefs.AUDIO_AUTO.equals(prefs.audioMode());
        TextView autoChip = Ui.pill(this, "每日随机", auto);
        // Each chip stores its choice, stops any running preview so the old sound does not keep
        // playing, and then refreshes the title, subtitle and chips.
        autoChip.setOnClickListener(v -> {
            prefs.setAudioMode(SleepPrefs.AUDIO_AUTO);
            stopPreview();
            refreshAudio();
        });
        LinearLayout.LayoutParams autoLp = new LinearLayout.LayoutParams(-2, -2);
        autoLp.rightMargin = Ui.dp(this, 8);
        audioChips.addView(autoChip, autoLp);
        for (AudioLibrary.SleepAudio audio : AudioLibrary.ALL) {
            // With auto mode on, no individual sound is marked, even if its id happened to equal
            // the mode string.
            boolean selected = !auto && audio.id.equals(prefs.audioMode());
            TextView chip = Ui.pill(this, audio.shortTitle, selected);
            chip.setOnClickListener(v -> {
                prefs.setAudioMode(audio.id);
                stopPreview();
                refreshAudio();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.rightMargin = Ui.dp(this, 8);
            audioChips.addView(chip, lp);
        }
    }

    /**
     * This computes one readiness flag per setup row, paints each row's dot and status, and counts
     * the finished ones. For example, with 5 of 7 true the summary reads "5/7 已就绪" in amber and
     * the banner stays visible. With all 7 true, the summary turns the success colour and the
     * banner is hidden.
     */
    private void refreshSetup() {
        boolean notificationOk = PermissionHelper.canPostNotifications(this)
                && !NotificationHelper.isReminderChannelBlocked(this);
        boolean[] completed = {
                notificationOk,
                PermissionHelper.canExactAlarm(this),
                PermissionHelper.canFullScreen(this),
                PermissionHelper.canOverlay(this),
                PermissionHelper.isDeviceAdmin(this),
                PermissionHelper.ignoringBattery(this),
                prefs.autostartConfirmed()
        };
        int done = 0;
        for (int i = 0; i < completed.length; i++) {
            if (completed[i]) done++;
            // The count is updated before this check, so a missing row still counts toward the
            // summary; only its painting is skipped.
            if (setupRows == null || i >= setupRows.getChildCount()) continue;
            LinearLayout row = (LinearLayout) setupRows.getChildAt(i);
            View dot = findByTag(row, "dot");
            TextView status = (TextView) findByTag(row, "status");
            if (dot != null) dot.setBackground(Ui.rounded(completed[i] ? Ui.SUCCESS : 0x88EAC58F, 4, this));
            if (status != null) {
                status.setText(completed[i] ? "已开启" : "待设置");
                status.setTextColor(completed[i] ? Ui.SUCCESS : Ui.AMBER);
            }
        }
        setupSummary.setText(done + "/7 已就绪");
        setupSummary.setTextColor(done == completed.length ? Ui.SUCCESS : Ui.AMBER);
        if (setupBanner != null) {
            setupBanner.setVisibility(done == completed.length ? View.GONE : View.VISIBLE);
            if (setupBannerText != null) {
                setupBannerText.setText(done == completed.length
                        ? "睡前引导已就绪"
                        : "睡前引导还需设置 · " + done + "/7 已就绪");
            }
        }
    }

    /**
     * This places today's bedtime on the current date and picks a phase. Before bedtime − 15 min,
     * it counts down to the reminder. Before bedtime − 10, it counts down to the guide. Until
     * bedtime + 2 h, it shows "现在" without a countdown. After that, it counts down to the next
     * cycle's reminder. For example, with bedtime 22:30 and the time 22:00, the display shows 15
     * minutes to 22:15.
     */
    private void updateClock() {
        long now = System.currentTimeMillis();
        // Calendar.getInstance uses today's date. After midnight, bedtime is therefore today's
        // evening again and the first branch applies. For example, at 00:45 with bedtime 22:30, it
        // counts down to 22:15 the same day.
        Calendar target = Calendar.getInstance();
        int bedtime = prefs.bedtimeMinutes();
        target.set(Calendar.HOUR_OF_DAY, bedtime / 60);
        target.set(Calendar.MINUTE, bedtime % 60);
        target.set(Calendar.SECOND, 0);
        target.set(Calendar.MILLISECOND, 0);
        long bedtimeMs = target.getTimeInMillis();
        long guideMs = bedtimeMs - TimeUnit.MINUTES.toMillis(10);
        long reminderMs = bedtimeMs - TimeUnit.MINUTES.toMillis(15);

        // The banner is hidden first, so only the ritual-window branch can make it visible.
        if (missedBanner != null) missedBanner.setVisibility(View.GONE);
        String label = "距离睡前提醒";
        long targetMs;
        String hint;
        // The last branch is reached only when bedtime + 2 h still falls on today's date. For
        // example, bedtime 21:00 reaches it after 23:00, but a 22:30 bedtime pushes that limit to
        // 00:30 tomorrow.
        if (now < reminderMs) {
            targetMs = reminderMs;
            hint = "到点先提醒，再留 5 分钟自由时间";
        } else if (now < guideMs) {
            targetMs = guideMs;
            label = "自由时间";
            hint = "之后会弹窗引导你开始睡前仪式";
        } else if (now < bedtimeMs + TimeUnit.HOURS.toMillis(2)) {
            // Until two hours past bedtime the ritual can still be started tonight.
            countdown.setText("现在");
            countdownLabel.setText("SLEEP RITUAL");
            heroHint.setText(now < guideMs ? "点下方按钮开始，或等待 10 分钟引导" : "今晚的 10 分钟引导已过 · 点下方「现在开始」");
            if (missedBanner != null) missedBanner.setVisibility(now < guideMs || prefs.isTonightDone() ? View.GONE : View.VISIBLE);
            return;
        } else {
            if (missedBanner != null) missedBanner.setVisibility(View.GONE);
            long nextBedtime = AlarmScheduler.bedtimeForNextCycle(this);
            targetMs = nextBedtime - TimeUnit.MINUTES.toMillis(15);
            hint = "明天 " + AlarmScheduler.timeOf(nextBedtime) + " 入睡";
        }
        // Negative differences are clamped to zero, and integer division drops partial seconds.
        // For example, 900,999 ms shows as 900 s.
        long remaining = Math.max(0L, (targetMs - now) / 1000L);
        countdown.setText(Ui.hms(remaining));
        countdownLabel.setText(label.toUpperCase(Locale.ROOT));
        heroHint.setText(hint);
    }

    /**
     * After the dialog confirms, the bedtime is read again through prefs rather than from the
     * callback argument. Then the card, clock and alarm schedule are all brought up to date.
     */
    private void showBedtimePicker() {
        new BedtimePickerDialog(this, prefs, minutes -> {
            refreshBedtime();
            updateClock();
            AlarmScheduler.scheduleAll(this);
        }).show();
    }

    /**
     * The start button uses this overload, so tapping it opens a preview run; only the missed
     * banner passes false.
     */
    private void openRitual() { openRitual(true); }

    private void openRitual(boolean preview) {
        // The permission is requested if missing, but the ritual activity starts right away
        // without waiting for the answer.
        if (!PermissionHelper.canPostNotifications(this)) PermissionHelper.requestNotificationPermission(this);
        // The extras pass the preview flag and the bedtime in minutes to WindDownActivity.
        startActivity(new Intent(this, WindDownActivity.class)
                .putExtra("preview", preview)
                .putExtra("bedtime", prefs.bedtimeMinutes()));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * A tap while a preview is playing stops it. Otherwise, tonight's sound is opened from the APK
     * assets. The descriptor's offset and length select that asset within the package file, and
     * the descriptor is closed once the player has its source. prepare is synchronous, so the main
     * thread waits for it.
     */
    private void togglePreview() {
        if (previewPlayer != null) {
            stopPreview();
            return;
        }
        AudioLibrary.SleepAudio audio = AudioLibrary.forTonight(this);
        try {
            previewPlayer = new MediaPlayer();
            // The audio attributes are set before the data source because the player uses them
            // from preparation onward.
            previewPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            AssetFileDescriptor descriptor = getAssets().openFd(audio.asset);
            previewPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
            previewPlayer.setVolume(0.6f, 0.6f);
            previewPlayer.prepare();
            previewPlayer.start();
            previewSeconds = 15;
            previewButton.setText("停止试听");
            // Stops the preview automatically after 15 seconds. stopPreview removes this callback,
            // so a preview started again gets its full 15 seconds.
            handler.postDelayed(previewStop, 15000L);
            Toast.makeText(this, "正在试听《" + audio.title + "》", Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            stopPreview();
            Toast.makeText(this, "试听失败：" + ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * This can be called when nothing is playing. It cancels the pending auto-stop, releases the
     * player, and restores the button text. stop sits in its own try because it can throw on a
     * player that never reached the prepared state, and release must still run.
     */
    private void stopPreview() {
        handler.removeCallbacks(previewStop);
        if (previewPlayer != null) {
            try { previewPlayer.stop(); } catch (Exception ignored) {}
            previewPlayer.release();
            previewPlayer = null;
        }
        previewSeconds = 0;
        if (previewButton != null) previewButton.setText("试听 15 秒");
    }

    /**
     * Permissions and prefs may have changed in another screen, such as settings or the picker, so
     * everything is refreshed and alarms are rescheduled. The prefs check guards against a null
     * prefs field.
     */
    @Override protected void onResume() {
        super.onResume();
        if (prefs != null) {
            refreshAll();
            if (prefs.reminderEnabled()) AlarmScheduler.scheduleAll(this);
        }
        if (!tickerStarted) {
            tickerStarted = true;
            handler.post(ticker);
        }
    }

    /**
     * After the system permission dialog returns, the setup rows and the banner are refreshed to
     * reflect the new grant state.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        refreshSetup();
    }

    /**
     * Leaving the screen stops the preview audio and the ticker. Clearing the flag lets the next
     * onResume post the ticker again.
     */
    @Override protected void onPause() {
        super.onPause();
        stopPreview();
        handler.removeCallbacks(ticker);
        tickerStarted = false;
    }

    /**
     * Passing null removes every pending callback and message on this handler, including the
     * ticker and the auto-stop. stopPreview then frees the player.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        stopPreview();
    }

    /**
     * This only delegates to findTagged with the same arguments.
     */
    private static View findByTag(View root, String tag) {
        return findTagged(root, tag);
    }

    /**
     * The search is depth first in child order. The root itself is checked first, and the first
     * match wins. Because equals is called on the tag argument, views with a null tag never match.
     * It returns null when no view in the subtree carries the tag.
     */
    private static View findTagged(View root, String tag) {
        if (root == null) return null;
        if (tag.equals(root.getTag())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findTagged(group.getChildAt(i), tag);
                if (found != null) return found;
            }
        }
        return null;
    }
}
