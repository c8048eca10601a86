/*
 * Runs the bedtime wind-down screen in three stages held in the stage field: a prep page of
 * checklist rows and brightness and volume sliders, a five-minute playback page, and a good-night
 * page that can lock the device. Unless launched with the preview extra, onCreate first stops the
 * guard, marks tonight done and reschedules alarms. It then builds one root whose host frame each
 * stage clears and refills. The start button leads to startPlayback, which takes a wake lock,
 * builds the player page and prepares audio asynchronously. Once the audio is prepared, a 500 ms
 * tick drives progress, dimming and fade-out until finishPlayback. The handler, MediaPlayer, audio
 * focus and wake lock are shared state that stopPlayback and onDestroy release.
 */
package com.lormezo.app;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayList;
import java.util.List;

public class WindDownActivity extends SleepActivity {
    /**
     * Stages only move forward: showPrep sets PREP, startPlayback sets PLAYING and finishPlayback
     * sets DONE. Back handling, dialogs, resume and the async callbacks all branch on this value.
     */
    private static final int STAGE_PREP = 0;
    private static final int STAGE_PLAYING = 1;
    private static final int STAGE_DONE = 2;
    /**
     * Fixed session length, measured by the clock rather than by the clip: updatePlayback finishes
     * at this mark even if the file runs longer. The 300-step progress bar and the 05:00 labels
     * assume this value.
     */
    private static final long AUDIO_MILLIS = 5 * 60 * 1000L;

    /**
     * Main-looper handler that carries the tick, every fade step and the lock countdown, so
     * onDestroy can cancel all of them with one removeCallbacksAndMessages call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SleepPrefs prefs;
    private FrameLayout host;
    private SleepWavesView waves;
    private BreathingOrbView orb;
    private TextView remainingText;
    private TextView stateText;
    private ProgressBar playbackProgress;
    private TextView progressText;
    private TextView sensesStatus;
    private TextView sensesButton;
    private SeekBar brightnessSeek;
    private TextView brightnessValue;
    private SeekBar volumeSeek;
    private TextView volumeValue;
    private CheckRow brushRow;
    private CheckRow toiletRow;
    private CheckRow lightsRow;
    private TextView startCta;
    private TextView audioName;
    private TextView doneCountdown;
    /**
     * Filled with exactly five dot views by showPrep, which clears the list first so a rebuilt
     * page never keeps stale dots.
     */
    private final List<View> progressDots = new ArrayList<>();
    private int stage = STAGE_PREP;

    private MediaPlayer player;
    private AudioManager audioManager;
    private AudioFocusRequest focusRequest;
    private PowerManager.WakeLock wakeLock;
    private AudioLibrary.SleepAudio audio;
    /**
     * elapsedRealtime captured when the player actually starts, not when the button is tapped; it
     * stays 0 until then, and updatePlayback returns early while it is 0.
     */
    private long playbackStart;
    private boolean prepared;
    /**
     * Set only when a focus loss paused the player, so a focus gain resumes playback only if focus
     * was the cause of the pause.
     */
    private boolean pausedForFocus;
    private boolean fadingOut;
    /**
     * These three flags make each dimming step and the fade-out fire once, although the tick
     * checks their thresholds every 500 ms.
     */
    private boolean dimmedEarly;
    private boolean dimmedLate;
    /**
     * Guards finishPlayback, which can be reached from the tick, the completion listener and the
     * stop dialog, so the teardown and showDone run once.
     */
    private boolean finishing;
    /**
     * Seconds shown before locking; countdownToLock decrements it down to 0.
     */
    private int lockCountdown = 3;
    /**
     * Prep count from the previous updatePrepProgress call. It starts at -1 so the first call on a
     * page never shows the all-ready toast.
     */
    private int lastPrepCount = -1;
    /**
     * Local copy of the "senses" step flag; the three check rows keep their own state, but this
     * step has no row.
     */
    private boolean sensesDone;

    /**
     * Reschedules itself only while playing, so a stage change ends the loop after its next run.
     * updatePlayback can itself trigger that change.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() { updatePlayback(); if (stage == STAGE_PLAYING) handler.postDelayed(this, 500L); }
    };

    /**
     * Ignores focus changes outside playback or after the player is released.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> {
        if (stage != STAGE_PLAYING || player == null) return;
        // Every loss type pauses playback, including ducking, because the focus request asks to
        // pause when ducked.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // isPlaying and pause can throw if the player is in a bad state; failures are
            // swallowed so the listener never crashes the activity.
            try { if (player.isPlaying()) { player.pause(); pausedForFocus = true; } } catch (Exception ignored) { }
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN && pausedForFocus) {
            // Resumes only a pause this listener caused; a pause from the stop dialog is left
            // alone.
            try { player.start(); pausedForFocus = false; } catch (Exception ignored) { }
        }
    };

    /**
     * Window setup and the initial 0.24 brightness happen before the prefs and the UI exist.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureWindow(true);
        showWhenLockedAndTurnOn();
        keepScreenOn(true);
        setScreenBrightness(0.24f);
        prefs = new SleepPrefs(this);
        // Runs before any stepDone read below, so the prep page reflects the state that
        // resetRitualIfNeeded leaves behind.
        prefs.resetRitualIfNeeded();
        // A preview launch skips every scheduling side effect, so opening the screen to look at it
        // does not mark tonight done or reset alarms.
        if (!getIntent().getBooleanExtra("preview", false)) {
            TakeoverGuardService.stop(this);
            AlarmScheduler.cancelGuard(this);
            prefs.markTonightDone();
            // All alarms are cancelled and then scheduled again, in that order, right after
            // tonight is marked done.
            AlarmScheduler.cancelAll(this);
            AlarmScheduler.scheduleAll(this);
        }
        // Picks the clip once here; shuffleAudio may later replace it before playback starts.
        audio = AudioLibrary.forTonight(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        NotificationHelper.cancelAll(this);

        // The sky sits under host in the root and is never removed; only host is cleared when the
        // stage changes.
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Ui.INK);
        NightSkyView sky = new NightSkyView(this);
        sky.setAlpha(0.62f);
        sky.setMoonVisible(false);
        root.addView(sky, new FrameLayout.LayoutParams(-1, -1));
        host = new FrameLayout(this);
        root.addView(host, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) { setShowWhenLocked(true); setTurnScreenOn(true); }
        // On Android 13 and later, back gestures are routed through the dispatcher to handleBack.
        // Older versions reach the same method through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        showPrep();
        // 未授权设备管理且从未询问过时，询问一次是否开启自动息屏。
        if (!PermissionHelper.isDeviceAdmin(this) && !prefs.autoOffAsked()) {
            // The asked flag is saved before the delayed dialog is posted, so the question is
            // asked at most once even if the dialog never appears.
            prefs.setAutoOffAsked();
            // Posted on host with a 700 ms delay; askAutoOff checks the activity and admin state
            // again when it runs.
            host.postDelayed(this::askAutoOff, 700L);
        }
    }

    /** 询问是否开启“到时自动息屏”：只用设备管理员的强制锁屏。 */
    private void askAutoOff() {
        // Re-checked because the activity may be closing or admin rights may have been granted
        // during the delay.
        if (isFinishing() || PermissionHelper.isDeviceAdmin(this)) return;
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle("让手机自己熄屏？")
                .setMessage("开启后，5 分钟助眠声音结束时，安睡吧会自动锁屏，屏幕随之熄灭。\n\n只会使用设备管理员的“强制锁屏”权限，不会清除数据或修改密码。")
                .setPositiveButton("去开启", (dialog, which) -> PermissionHelper.openDeviceAdmin(this))
                .setNegativeButton("先不用", null)
                .setCancelable(true)
                .show();
    }

    /**
     * Rebuilds the whole prep page. Done states come from prefs, so ticks made earlier tonight
     * reappear after a rebuild from onNewIntent.
     */
    private void showPrep() {
        stage = STAGE_PREP;
        host.removeAllViews();
        progressDots.clear();
        ScrollView sv = new ScrollView(this); sv.setFillViewport(true); sv.setClipToPadding(false); sv.setVerticalScrollBarEnabled(false);
        host.addView(sv, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout page = Ui.column(this); page.setPadding(Ui.dp(this,21), Ui.dp(this,25), Ui.dp(this,21), Ui.dp(this,26));
        sv.addView(page, new FrameLayout.LayoutParams(-1, -2));

        LinearLayout top = Ui.row(this);
        TextView brand = Ui.text(this, "☾  安睡吧", 13, Ui.LAVENDER); brand.setLetterSpacing(.12f); top.addView(brand);
        top.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1)); // gap
        TextView skip = Ui.text(this, "结束仪式  ×", 11, Ui.TEXT_FAINT); skip.setPadding(Ui.dp(this,9), Ui.dp(this,6), Ui.dp(this,6), Ui.dp(this,6));
        skip.setOnClickListener(v -> confirmExit()); top.addView(skip);
        page.addView(top);

        // The kicker shows the stored bedtime, formatted from minutes by Ui.hm.
        TextView kicker = Ui.label(this, "SLEEP RITUAL · " + Ui.hm(prefs.bedtimeMinutes()));
        LinearLayout.LayoutParams k = Ui.lp(this, -2, -2); k.topMargin = Ui.dp(this,24); page.addView(kicker, k);
        TextView title = Ui.text(this, "把今天，轻轻放下", 31, Ui.TEXT); title.setLetterSpacing(.04f);
        LinearLayout.LayoutParams t = Ui.lp(this, -2, -2); t.topMargin = Ui.dp(this,9); page.addView(title, t);
        TextView subtitle = Ui.body(this, "做三件小事，再把屏幕和声音调低。\n最后放下手机，剩下交给安睡吧。");
        LinearLayout.LayoutParams s = Ui.lp(this, -2, -2); s.topMargin = Ui.dp(this,9); page.addView(subtitle, s);

        // 进度文字与五个进度点：前四个对应刷牙、如厕、关灯、光线与声音。
        LinearLayout progressRow = Ui.row(this);
        LinearLayout.LayoutParams pr = Ui.lp(this, -1, -2); pr.topMargin = Ui.dp(this,18); page.addView(progressRow, pr);
        progressText = Ui.text(this, "", 10.5f, Ui.LAVENDER_DIM); progressText.setLetterSpacing(.06f);
        progressRow.addView(progressText);
        progressRow.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        LinearLayout dots = Ui.row(this);
        for (int i = 0; i < 5; i++) {
            View dot = new View(this);
            LinearLayout.LayoutParams dotLp = new LinearLayout.LayoutParams(Ui.dp(this,6), Ui.dp(this,6)); dotLp.leftMargin = Ui.dp(this,5); dots.addView(dot, dotLp); progressDots.add(dot);
        }
        progressRow.addView(dots);

        LinearLayout prepCard = Ui.card(this); LinearLayout.LayoutParams prepLp = Ui.lp(this, -1, -2); prepLp.topMargin = Ui.dp(this,15); page.addView(prepCard, prepLp);
        prepCard.addView(Ui.label(this, "三件小事 · 点击完成"));
        TextView taskTitle = Ui.text(this, "先照顾身体，再照顾情绪", 20, Ui.TEXT); LinearLayout.LayoutParams tt = Ui.lp(this, -2, -2); tt.topMargin = Ui.dp(this,8); prepCard.addView(taskTitle, tt);

        // Each row's listener only ever writes true, so within this page a step can be completed
        // but not undone.
        brushRow = new CheckRow(this, "brush", "刷牙", "2 分钟，给牙齿一点温柔"); brushRow.setDone(prefs.stepDone("brush"), false);
        brushRow.setListener(c -> { prefs.setStepDone("brush", true); updatePrepProgress(); });
        LinearLayout.LayoutParams br = Ui.lp(this, -1, -2); br.topMargin = Ui.dp(this,12); prepCard.addView(brushRow, br);
        toiletRow = new CheckRow(this, "toilet", "上个厕所", "让身体轻装入睡"); toiletRow.setDone(prefs.stepDone("toilet"), false);
        toiletRow.setListener(c -> { prefs.setStepDone("toilet", true); updatePrepProgress(); });
        LinearLayout.LayoutParams tr = Ui.lp(this, -1, -2); tr.topMargin = Ui.dp(this,8); prepCard.addView(toiletRow, tr);
        lightsRow = new CheckRow(this, "lights", "关灯吧", "只留一盏小夜灯，或一线月光"); lightsRow.setDone(prefs.stepDone("lights"), false);
        lightsRow.setListener(c -> { prefs.setStepDone("lights", true); updatePrepProgress(); });
        LinearLayout.LayoutParams lr = Ui.lp(this, -1, -2); lr.topMargin = Ui.dp(this,8); prepCard.addView(lightsRow, lr);

        LinearLayout senseCard = Ui.card(this); LinearLayout.LayoutParams senseLp = Ui.lp(this, -1, -2); senseLp.topMargin = Ui.dp(this,12); page.addView(senseCard, senseLp);
        senseCard.addView(Ui.label(this, "光线与声音"));
        LinearLayout senseTop = Ui.row(this); LinearLayout.LayoutParams st = Ui.lp(this, -1, -2); st.topMargin = Ui.dp(this,8); senseCard.addView(senseTop, st);
        senseTop.addView(Ui.text(this, "调暗屏幕，调低音量", 19, Ui.TEXT));
        senseTop.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        sensesStatus = Ui.text(this, "", 10.5f, Ui.TEXT_FAINT); senseTop.addView(sensesStatus);
        // The senses step is restored from prefs like the three rows, and its status label and
        // button text follow it.
        sensesDone = prefs.stepDone("senses");
        sensesStatus.setText(sensesDone ? "已完成" : "待设置"); sensesStatus.setTextColor(sensesDone ? Ui.SUCCESS : Ui.TEXT_FAINT);
        LinearLayout brightnessTop = Ui.row(this); LinearLayout.LayoutParams bt = Ui.lp(this, -1, -2); bt.topMargin = Ui.dp(this,11); senseCard.addView(brightnessTop, bt);
        brightnessTop.addView(Ui.text(this, "亮度", 12, Ui.TEXT_DIM)); brightnessValue = Ui.text(this, "25%", 11, Ui.AMBER); brightnessValue.setPadding(Ui.dp(this,10),0,0,0); brightnessTop.addView(brightnessValue); brightnessTop.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1)); brightnessTop.addView(Ui.text(this, "尽量暗", 10, Ui.TEXT_FAINT));
        // The slider starts at 25 regardless of the actual window brightness set in onCreate.
        brightnessSeek = new SeekBar(this); brightnessSeek.setMax(100); brightnessSeek.setProgress(25); Ui.styleSeekBar(brightnessSeek); senseCard.addView(brightnessSeek, Ui.lp(this, -1, 30));
        // Slider values below 8 are treated as 8 and mapped into the 0.05–0.47 window brightness
        // range. For example, p=25 gives 0.25×0.42+0.05=0.155, and p=0 gives 8%, which is about
        // 0.084.
        brightnessSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { @Override public void onProgressChanged(SeekBar seekBar, int p, boolean fromUser) { int v = Math.max(8, p); brightnessValue.setText(v + "%"); setScreenBrightness((v / 100f) * .42f + .05f); } @Override public void onStartTrackingTouch(SeekBar seekBar) { } @Override public void onStopTrackingTouch(SeekBar seekBar) { } });
        LinearLayout volumeTop = Ui.row(this); LinearLayout.LayoutParams vt = Ui.lp(this, -1, -2); vt.topMargin = Ui.dp(this,12); senseCard.addView(volumeTop, vt);
        volumeTop.addView(Ui.text(this, "媒体音量", 12, Ui.TEXT_DIM)); volumeValue = Ui.text(this, "", 11, Ui.AMBER); volumeValue.setPadding(Ui.dp(this,10),0,0,0); volumeTop.addView(volumeValue); volumeTop.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1)); volumeTop.addView(Ui.text(this, "轻轻就好", 10, Ui.TEXT_FAINT));
        // The slider uses the real media-stream steps, with 15 and 4 as fallbacks when there is no
        // AudioManager. The label is a rounded percentage: 4 of 15 steps shows 27%. Math.max
        // avoids dividing by zero when the maximum is 0.
        volumeSeek = new SeekBar(this); int max = audioManager == null ? 15 : audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); int cur = audioManager == null ? 4 : audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); volumeSeek.setMax(max); volumeSeek.setProgress(cur); Ui.styleSeekBar(volumeSeek); senseCard.addView(volumeSeek, Ui.lp(this, -1, 30)); volumeValue.setText(Math.round(cur * 100f / Math.max(1, max)) + "%");
        // The label updates on every change, but the stream volume is written only for user drags,
        // so programmatic setProgress calls such as markSenses set the volume themselves.
        volumeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { @Override public void onProgressChanged(SeekBar seekBar, int p, boolean fromUser) { volumeValue.setText(Math.round(p * 100f / Math.max(1, seekBar.getMax())) + "%"); if (fromUser && audioManager != null) try { audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, p, 0); } catch (Exception ignored) { } } @Override public void onStartTrackingTouch(SeekBar seekBar) { } @Override public void onStopTrackingTouch(SeekBar seekBar) { } });
        sensesButton = Ui.ghostButton(this, sensesDone ? "已完成  ✓  可重新调整" : "一键调暗并调低");
        LinearLayout.LayoutParams sb = Ui.lp(this, -1, -2); sb.topMargin = Ui.dp(this,8); senseCard.addView(sensesButton, sb); sensesButton.setOnClickListener(v -> markSenses());

        LinearLayout finishCard = Ui.card(this); LinearLayout.LayoutParams fLp = Ui.lp(this, -1, -2); fLp.topMargin = Ui.dp(this,12); page.addView(finishCard, fLp);
        finishCard.addView(Ui.label(this, "最后一步 · 放下手机"));
        TextView fTitle = Ui.text(this, "把手机放到床头", 20, Ui.TEXT); LinearLayout.LayoutParams ft = Ui.lp(this, -2, -2); ft.topMargin = Ui.dp(this,8); finishCard.addView(fTitle, ft);
        TextView fBody = Ui.body(this, "屏幕会在 5 分钟后自动熄灭。\n今晚的声音已经选好，不用再操作。"); LinearLayout.LayoutParams fb = Ui.lp(this, -2, -2); fb.topMargin = Ui.dp(this,6); finishCard.addView(fBody, fb);
        // Inline ARGB value for the translucent background of the audio row.
        LinearLayout audioCard = Ui.row(this); audioCard.setPadding(Ui.dp(this,12), Ui.dp(this,10), Ui.dp(this,12), Ui.dp(this,10)); audioCard.setBackground(Ui.rounded(0x33202443, 13, this)); LinearLayout.LayoutParams acl = Ui.lp(this, -1, -2); acl.topMargin = Ui.dp(this,12); finishCard.addView(audioCard, acl);
        audioCard.addView(Ui.text(this, "☾", 15, Ui.AMBER)); audioName = Ui.text(this, "今晚播放《" + audio.title + "》", 11.5f, Ui.TEXT_DIM); audioName.setPadding(Ui.dp(this,7),0,0,0); audioCard.addView(audioName, new LinearLayout.LayoutParams(0, -2, 1)); TextView change = Ui.text(this, "换一个", 11, Ui.AMBER); change.setPadding(Ui.dp(this,8), Ui.dp(this,4), Ui.dp(this,2), Ui.dp(this,4)); change.setOnClickListener(v -> shuffleAudio()); audioCard.addView(change);

        // 自动息屏未开启时，在最后一步给出开启入口。
        if (!PermissionHelper.isDeviceAdmin(this)) {
            TextView autoOff = Ui.text(this, "自动息屏未开启 · 点此开启（只使用强制锁屏权限）", 10.5f, Ui.AMBER);
            autoOff.setPadding(0, Ui.dp(this,9), 0, 0);
            autoOff.setOnClickListener(v -> PermissionHelper.openDeviceAdmin(this));
            finishCard.addView(autoOff);
        }

        // The button gates on prefs.allPrepareDone rather than on the row states drawn by
        // updatePrepProgress; it shows a toast instead of starting when that check fails.
        startCta = Ui.primaryButton(this, "我放下了，开始助眠  →"); LinearLayout.LayoutParams cta = Ui.lp(this, -1, -2); cta.topMargin = Ui.dp(this,14); finishCard.addView(startCta, cta); startCta.setOnClickListener(v -> { if (prefs.allPrepareDone()) startPlayback(); else Toast.makeText(this, "先完成刷牙、如厕、关灯和光线设置", Toast.LENGTH_SHORT).show(); });
        TextView footer = Ui.text(this, "5 分钟一到，声音会慢慢停下，屏幕会自动熄灭。", 10, Ui.TEXT_FAINT); footer.setGravity(Gravity.CENTER); LinearLayout.LayoutParams fl = Ui.lp(this, -1, -2); fl.topMargin = Ui.dp(this,22); page.addView(footer, fl);
        // Called last so that the dots, the counter and the button text match the restored done
        // states.
        updatePrepProgress();
    }

    /**
     * One-tap shortcut that stores the senses step and moves both sliders to low presets.
     */
    private void markSenses() {
        sensesDone = true; prefs.setStepDone("senses", true);
        // Calling setProgress fires the brightness listener with p=12, which sets about 0.10
        // (0.12×0.42+0.05). The explicit 0.10 set below matches it.
        if (brightnessSeek != null) brightnessSeek.setProgress(12);
        // Volume target is 18% of the stream maximum, rounded: a maximum of 15 gives round(2.7)=3.
        // It is written to the stream directly because the listener skips non-user changes.
        if (audioManager != null && volumeSeek != null) { int v = Math.max(0, Math.round(volumeSeek.getMax() * .18f)); volumeSeek.setProgress(v); try { audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, v, 0); } catch (Exception ignored) { } }
        sensesStatus.setText("已完成"); sensesStatus.setTextColor(Ui.SUCCESS); if (sensesButton != null) sensesButton.setText("已完成  ✓  可重新调整"); setScreenBrightness(.10f);
        // 「我放下了」按钮轻轻放大一下再复原。
        startCta.animate().scaleX(1.015f).scaleY(1.015f).setDuration(180).withEndAction(() -> startCta.animate().scaleX(1.0f).scaleY(1.0f).setDuration(180).start()).start();
        updatePrepProgress();
    }

    /**
     * Counts the four prep steps from the rows and sensesDone, then redraws the counter, the dots
     * and the start button.
     */
    private void updatePrepProgress() {
        int b = brushRow != null && brushRow.isDone() ? 1 : 0;
        int t = toiletRow != null && toiletRow.isDone() ? 1 : 0;
        int l = lightsRow != null && lightsRow.isDone() ? 1 : 0;
        int s = sensesDone ? 1 : 0;
        int prep = b + t + l + s;
        if (progressText != null) progressText.setText("准备 " + prep + " / 4");
        // The values array has five entries to match the five dots; the final dot is never filled
        // on this page.
        int[] values = {b, t, l, s, 0}; // 第 5 个点在这里始终显示为未完成。
        // Inline ARGB value used for an unfilled dot.
        for (int i = 0; i < progressDots.size(); i++) progressDots.get(i).setBackground(Ui.rounded(values[i] == 1 ? Ui.SUCCESS : 0x333B3F62, 3, this));
        if (startCta != null) {
            boolean ready = b == 1 && t == 1 && l == 1 && s == 1;
            Ui.setEnabledAlpha(startCta, ready);
            // With two steps done, the button reads "还差 2 项准备".
            startCta.setText(ready ? "我放下了，开始助眠  →" : "还差 " + (4 - prep) + " 项准备");
            // Shows the toast only when the count moves from 0–3 up to 4, not when a rebuilt page
            // already has all four done, because -1 or a previous 4 fail the check.
            if (ready && lastPrepCount >= 0 && lastPrepCount < 4) { // 刚刚备齐时提示一次。
                Toast.makeText(this, "都准备好了。把手机放下，点下面的按钮开始。", Toast.LENGTH_LONG).show();
                startCta.animate().scaleX(1.02f).scaleY(1.02f).setDuration(220).withEndAction(() -> startCta.animate().scaleX(1.0f).scaleY(1.0f).setDuration(220).start()).start();
            }
        }
        // Stored on every call so the next call can detect that change.
        lastPrepCount = prep;
    }

    /**
     * Moves to the next clip in AudioLibrary.ALL and wraps around: in a three-clip list, index 2
     * goes to 0. If the current clip is not in the list, indexOf gives -1, so the first clip is
     * picked. The choice is saved through setAudioMode.
     */
    private void shuffleAudio() { int index = AudioLibrary.ALL.indexOf(audio); audio = AudioLibrary.ALL.get((index + 1) % AudioLibrary.ALL.size()); prefs.setAudioMode(audio.id); if (audioName != null) audioName.setText("今晚播放《" + audio.title + "》"); Toast.makeText(this, "换成《" + audio.title + "》", Toast.LENGTH_SHORT).show(); }

    /**
     * Stores the phone step, disables the button against repeat taps, then builds the player page
     * before preparing audio.
     */
    private void startPlayback() {
        stage = STAGE_PLAYING; prefs.setStepDone("phone", true);
        if (startCta != null) startCta.setEnabled(false);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The 6-minute timeout is one minute longer than AUDIO_MILLIS, so the lock releases itself
        // even if stopPlayback never runs.
        if (pm != null) { wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LormeZo:playback"); wakeLock.acquire(6 * 60 * 1000L); }
        buildPlayingUi(); prepareAudio();
    }

    /**
     * Replaces the prep page with the player page; the view fields it assigns are the ones
     * updatePlayback writes to.
     */
    private void buildPlayingUi() {
        host.removeAllViews(); LinearLayout page = Ui.column(this); page.setPadding(Ui.dp(this,22), Ui.dp(this,28), Ui.dp(this,22), Ui.dp(this,26)); page.setGravity(Gravity.CENTER_HORIZONTAL); host.addView(page, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout top = Ui.row(this); top.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        TextView brand = Ui.text(this, "☾  安睡吧", 12, Ui.LAVENDER_DIM); brand.setLetterSpacing(.10f); top.addView(brand);
        top.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        TextView stop = Ui.text(this, "提前结束", 10.5f, Ui.TEXT_FAINT); stop.setPadding(Ui.dp(this,8), Ui.dp(this,5), 0, Ui.dp(this,5)); stop.setOnClickListener(v -> confirmStopPlayback()); top.addView(stop);
        page.addView(top);
        TextView label = Ui.label(this, "NOW PLAYING · 5 MINUTES"); LinearLayout.LayoutParams lp = Ui.lp(this, -2, -2); lp.topMargin = Ui.dp(this,18); page.addView(label, lp);
        TextView title = Ui.text(this, audio.title, 28, Ui.TEXT); title.setGravity(Gravity.CENTER); LinearLayout.LayoutParams tp = Ui.lp(this, -1, -2); tp.topMargin = Ui.dp(this,7); page.addView(title, tp);
        TextView subtitle = Ui.text(this, audio.subtitle, 12, Ui.TEXT_DIM); subtitle.setGravity(Gravity.CENTER); LinearLayout.LayoutParams sp = Ui.lp(this, -1, -2); sp.topMargin = Ui.dp(this,5); page.addView(subtitle, sp);
        FrameLayout visual = new FrameLayout(this); LinearLayout.LayoutParams vl = Ui.lp(this, -1, 0); vl.weight = 1; vl.topMargin = Ui.dp(this,4); page.addView(visual, vl);
        // The clip with id "breathing" gets the animated orb; any other clip gets the waves view
        // with a moon and a caption laid over it.
        if ("breathing".equals(audio.id)) { orb = new BreathingOrbView(this); visual.addView(orb, new FrameLayout.LayoutParams(-1, -1)); orb.start(); }
        else { waves = new SleepWavesView(this); visual.addView(waves, new FrameLayout.LayoutParams(-1, -1)); TextView moon = Ui.text(this, "☾", 50, 0x66EAC58F); moon.setGravity(Gravity.CENTER); visual.addView(moon, new FrameLayout.LayoutParams(-1, -1)); TextView inhale = Ui.text(this, "让呼吸自己慢下来", 12, Ui.TEXT_FAINT); inhale.setGravity(Gravity.CENTER); FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(-1, -2); ip.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL; ip.bottomMargin = Ui.dp(this,20); visual.addView(inhale, ip); }
        // The maximum of 300 matches AUDIO_MILLIS in seconds, and updatePlayback sets whole
        // elapsed seconds.
        playbackProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); playbackProgress.setMax(300); playbackProgress.setProgress(0); playbackProgress.setProgressTintList(ColorStateList.valueOf(Ui.AMBER)); playbackProgress.setProgressBackgroundTintList(ColorStateList.valueOf(0x443B3F62)); LinearLayout.LayoutParams pr = Ui.lp(this, -1, 16); pr.topMargin = Ui.dp(this,2); page.addView(playbackProgress, pr);
        LinearLayout row = Ui.row(this); row.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        remainingText = Ui.text(this, "05:00", 12, Ui.TEXT_DIM); row.addView(remainingText); row.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1)); row.addView(Ui.text(this, "05:00", 12, Ui.TEXT_FAINT)); page.addView(row);
        // Normally prepared is still false here, so the page first shows the loading message until
        // onPrepared replaces it.
        stateText = Ui.text(this, prepared ? "声音会慢慢变轻" : "正在准备声音…", 11, Ui.TEXT_FAINT); stateText.setGravity(Gravity.CENTER); LinearLayout.LayoutParams stp = Ui.lp(this, -1, -2); stp.topMargin = Ui.dp(this,12); page.addView(stateText, stp);
        TextView closing = Ui.text(this, "不用再做什么。把手机放下，闭上眼睛。", 11.5f, Ui.TEXT_DIM); closing.setGravity(Gravity.CENTER); LinearLayout.LayoutParams cp = Ui.lp(this, -1, -2); cp.topMargin = Ui.dp(this,5); page.addView(closing, cp);
    }

    /**
     * Sets up a MediaPlayer over the packaged asset and prepares it asynchronously. Everything
     * after start happens in the prepared callback.
     */
    private void prepareAudio() {
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            AssetFileDescriptor afd = getAssets().openFd(audio.asset);
            // The asset lives inside the package file, so its offset and length must be passed
            // along with the descriptor.
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            // Starts silent so fadeIn can raise the volume from zero.
            player.setVolume(0f, 0f);
            player.setOnPreparedListener(mp -> {
                // If the user left playback before preparation finished, the player is not
                // started.
                if (stage != STAGE_PLAYING) return;
                // The session clock starts only now, so loading time does not count toward the
                // five minutes.
                prepared = true; mp.start(); playbackStart = SystemClock.elapsedRealtime(); fadeIn();
                if (stateText != null) stateText.setText("声音会慢慢变轻，屏幕会越来越暗");
                // removeCallbacks before post makes sure only one tick loop runs.
                handler.removeCallbacks(tick); handler.post(tick);
            });
            // A clip shorter than five minutes ends the session early through the same
            // finishPlayback path.
            player.setOnCompletionListener(mp -> finishPlayback());
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener. The stage stays PLAYING, and 提前结束 still leads to
            // finishPlayback.
            player.setOnErrorListener((mp, what, extra) -> { if (stateText != null) stateText.setText("声音加载失败，请点“提前结束”重试"); return true; });
            // Focus is requested after prepareAsync is queued, while the player is still silent.
            player.prepareAsync(); requestFocus();
        } catch (Exception e) { if (stateText != null) stateText.setText("声音加载失败：" + e.getMessage()); }
    }

    private void requestFocus() {
        if (audioManager == null) return;
        // Permanent-gain request that does not accept delayed gain and asks for duck events so the
        // listener can pause instead.
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setAcceptsDelayedFocusGain(false).setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(focusListener).build();
        try { audioManager.requestAudioFocus(focusRequest); } catch (Exception ignored) { }
    }

    /**
     * Posts 21 steps, 130 ms apart, raising the volume from 0 to 0.62 over 2.6 s. Each step
     * re-checks the player and the stage, so steps that run after teardown do nothing.
     */
    private void fadeIn() { for (int i = 0; i <= 20; i++) { final float v = .62f * i / 20f; handler.postDelayed(() -> { if (player != null && stage == STAGE_PLAYING) try { player.setVolume(v, v); } catch (Exception ignored) { } }, i * 130L); } }

    /**
     * Called every 500 ms by tick; uses wall-clock elapsed time, so time spent paused by focus
     * loss or the stop dialog still counts.
     */
    private void updatePlayback() {
        if (stage != STAGE_PLAYING || playbackStart == 0L) return;
        long elapsed = SystemClock.elapsedRealtime() - playbackStart;
        // Ends the session at five minutes even if the clip is longer.
        if (elapsed >= AUDIO_MILLIS) { finishPlayback(); return; }
        if (playbackProgress != null) playbackProgress.setProgress((int) (elapsed / 1000L));
        // Rounds remaining time up to whole seconds: with 1500 ms elapsed, (300000−1500+999)/1000
        // = 299 seconds.
        if (remainingText != null) remainingText.setText(Ui.mmss((AUDIO_MILLIS - elapsed + 999) / 1000L));
        // Dims the screen at 45 s and again at 150 s; each flag stops the step from repeating on
        // later ticks.
        if (elapsed > 45_000 && !dimmedEarly) { dimmedEarly = true; setScreenBrightness(.085f); }
        if (elapsed > 150_000 && !dimmedLate) { dimmedLate = true; setScreenBrightness(.055f); }
        // The fade starts just after 292 s and lasts 8 s, so it reaches silence at about the 300 s
        // cutoff.
        if (elapsed > 292_000 && !fadingOut) { fadingOut = true; startFadeOut(); }
    }

    /**
     * Posts 41 steps, 200 ms apart, lowering the volume from 0.62 to 0. The steps check only for a
     * non-null player, and stopPlayback nulls the player so later steps do nothing.
     */
    private void startFadeOut() { for (int i = 0; i <= 40; i++) { final float v = (1f - i / 40f) * .62f; handler.postDelayed(() -> { if (player != null) try { player.setVolume(v, v); } catch (Exception ignored) { } }, i * 200L); } }

    private void finishPlayback() {
        // The stage is still PLAYING while stopPlayback runs; it switches to DONE only afterwards,
        // before showDone builds the final page.
        if (stage != STAGE_PLAYING || finishing) return; finishing = true; stopPlayback(); keepScreenOn(false); stage = STAGE_DONE; showDone();
    }

    /**
     * Order matters: the tick is removed first so no update touches the player once it is
     * released.
     */
    private void stopPlayback() {
        handler.removeCallbacks(tick);
        if (orb != null) orb.stop(); if (waves != null) waves = null;
        // The player is nulled after release, which makes any pending fade steps and focus
        // callbacks do nothing.
        if (player != null) { try { player.stop(); } catch (Exception ignored) { } player.release(); player = null; }
        // Focus is abandoned only if a request was built; the field is then cleared so onDestroy
        // does not abandon it again.
        if (audioManager != null && focusRequest != null) try { audioManager.abandonAudioFocusRequest(focusRequest); } catch (Exception ignored) { }
        focusRequest = null;
        // isHeld is checked because the lock may already have released itself through its timeout.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); wakeLock = null;
    }

    /**
     * Builds the final good-night page; the weighted empty views above and below center its
     * content vertically.
     */
    private void showDone() {
        host.removeAllViews(); LinearLayout page = Ui.column(this); page.setGravity(Gravity.CENTER_HORIZONTAL); page.setPadding(Ui.dp(this,28), Ui.dp(this,40), Ui.dp(this,28), Ui.dp(this,28)); host.addView(page, new FrameLayout.LayoutParams(-1, -1));
        page.addView(new View(this), new LinearLayout.LayoutParams(0, 0, 1));
        TextView moon = Ui.text(this, "☾", 58, Ui.AMBER); moon.setGravity(Gravity.CENTER); page.addView(moon);
        TextView goodNight = Ui.text(this, "晚安", 46, Ui.TEXT); goodNight.setLetterSpacing(.18f); goodNight.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL)); goodNight.setGravity(Gravity.CENTER); LinearLayout.LayoutParams gl = Ui.lp(this, -1, -2); gl.topMargin = Ui.dp(this,9); page.addView(goodNight, gl);
        TextView action = Ui.text(this, "声音已经停下。\n把手机放下，闭上眼睛。", 14, Ui.TEXT_DIM); action.setGravity(Gravity.CENTER); action.setLineSpacing(Ui.dp(this,5), 1); LinearLayout.LayoutParams al = Ui.lp(this, -1, -2); al.topMargin = Ui.dp(this,14); page.addView(action, al);
        doneCountdown = Ui.text(this, "屏幕即将熄灭 · 3", 11.5f, Ui.TEXT_FAINT); doneCountdown.setGravity(Gravity.CENTER); LinearLayout.LayoutParams cl = Ui.lp(this, -1, -2); cl.topMargin = Ui.dp(this,30); page.addView(doneCountdown, cl);

        // 自动息屏：已开启则倒计时后强制锁屏；未开启则给出开启入口和手动离开。
        if (PermissionHelper.isDeviceAdmin(this) && prefs.autoScreenOff()) {
            countdownToLock();
        } else {
            doneCountdown.setText("自动息屏未开启");
            TextView open = Ui.ghostButton(this, "开启自动息屏，让手机自己睡");
            LinearLayout.LayoutParams opl = Ui.lp(this, -1, -2); opl.topMargin = Ui.dp(this,22); page.addView(open, opl);
            open.setOnClickListener(v -> { PermissionHelper.openDeviceAdmin(this); doneCountdown.setText("开启后，下一次会完全自动"); });
            TextView manual = Ui.text(this, "先完成，手动锁屏", 11.5f, Ui.TEXT_DIM); manual.setGravity(Gravity.CENTER); manual.setPadding(0,Ui.dp(this,18),0,Ui.dp(this,18)); manual.setOnClickListener(v -> leaveQuietly()); page.addView(manual);
        }
        page.addView(new View(this), new LinearLayout.LayoutParams(0, 0, 1));
    }

    /**
     * Shows 3, 2, 1, 0 one second apart, then locks at 0, about 3 s after the page appears.
     */
    private void countdownToLock() {
        if (doneCountdown == null) return;
        doneCountdown.setText("屏幕即将熄灭 · " + lockCountdown);
        // Checked after updating the text, so 0 is shown briefly before locking.
        if (lockCountdown <= 0) { lockScreenNow(); return; }
        handler.postDelayed(() -> { lockCountdown--; countdownToLock(); }, 1000L);
    }

    /** 用设备管理员的强制锁屏熄灭屏幕；未授权或未开启时安静离开。 */
    private void lockScreenNow() {
        // Both conditions are checked again at lock time because admin rights or the setting may
        // have changed during the countdown.
        if (!PermissionHelper.isDeviceAdmin(this) || !prefs.autoScreenOff()) {
            leaveQuietly();
        } else {
            DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            // lockNow turns the screen off; a failure is swallowed, and the activity still closes.
            if (dpm != null) { try { dpm.lockNow(); } catch (Exception ignored) { } }
            hideWhenLockedAndTurnOff();
            finishAndRemoveTask();
        }
        // Runs on both branches, so every exit path from here fades out.
        overridePendingTransition(android.R.anim.fade_out, android.R.anim.fade_out);
    }

    /**
     * Drops brightness almost to zero and lets the screen time out normally, then removes the task
     * so the screen does not reappear from recents.
     */
    private void leaveQuietly() { setScreenBrightness(.01f); keepScreenOn(false); finishAndRemoveTask(); overridePendingTransition(android.R.anim.fade_out, android.R.anim.fade_out); }

    /**
     * Pauses first so the sound stops while the dialog is open. The session clock keeps running,
     * because elapsed time comes from elapsedRealtime.
     */
    private void confirmStopPlayback() {
        if (stage != STAGE_PLAYING) return; if (player != null && player.isPlaying()) try { player.pause(); } catch (Exception ignored) { }
        // The dialog cannot be cancelled, so the player is never left paused without a choice.
        // "继续听" resumes playback, and "结束" goes through finishPlayback.
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert).setTitle("要结束这段声音吗？").setMessage("还剩 " + (remainingText == null ? "几分钟" : remainingText.getText()) + "。结束会立即停止播放。").setPositiveButton("继续听", (d, w) -> { if (player != null) player.start(); }).setNegativeButton("结束", (d, w) -> finishPlayback()).setCancelable(false).show();
    }

    /**
     * In the DONE stage there is nothing left to protect, so it exits straight away.
     */
    private void confirmExit() {
        if (stage == STAGE_DONE) { leaveQuietly(); return; }
        // When leaving mid-playback, the player, focus and wake lock are released before finish;
        // plain finish keeps the task, unlike leaveQuietly.
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert).setTitle("要离开睡前仪式吗？").setMessage("今晚的准备还在。下次回来可以接着做，定时也不会被取消。").setPositiveButton("继续准备", null).setNegativeButton("先离开", (d, w) -> { if (stage == STAGE_PLAYING) stopPlayback(); finish(); overridePendingTransition(android.R.anim.fade_out, android.R.anim.fade_out); }).setCancelable(false).show();
    }

    /**
     * Routes back gestures by stage: exit when done, the stop dialog while playing, the leave
     * dialog during prep.
     */
    private void handleBack() { if (stage == STAGE_DONE) leaveQuietly(); else if (stage == STAGE_PLAYING) confirmStopPlayback(); else confirmExit(); }
    @Override public void onBackPressed() { handleBack(); }
    /**
     * A new launch rebuilds the prep page only while still prepping, so playback and the final
     * page are not interrupted. The preview check in onCreate is not run again.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); if (stage == STAGE_PREP) showPrep(); }
    /**
     * Restores immersive mode and keeps the screen awake on return during playback, for example
     * after a dialog or another app was on top.
     */
    @Override protected void onResume() { super.onResume(); if (stage == STAGE_PLAYING) { enterImmersive(); keepScreenOn(true); } }
    /**
     * Final cleanup for every exit path: clears all handler posts, releases the player, abandons
     * focus and drops the wake lock, in case stopPlayback never ran.
     */
    @Override protected void onDestroy() { super.onDestroy(); handler.removeCallbacksAndMessages(null); if (player != null) { try { player.release(); } catch (Exception ignored) { } player = null; } if (audioManager != null && focusRequest != null) try { audioManager.abandonAudioFocusRequest(focusRequest); } catch (Exception ignored) { } if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); wakeLock = null; if (progressDots != null) progressDots.clear(); }
}
