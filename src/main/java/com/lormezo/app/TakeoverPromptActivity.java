/*
 * Full-screen bedtime prompt that can appear over the lock screen, turn the screen on, keep it on
 * and dim it to a quarter of full brightness. Bedtime and preview flags come from the intent. When
 * the alarm launched it directly, it also logs the alarm and posts the takeover notification. The
 * card is built in code over a translucent night sky. Its start button hands bedtime and flags to
 * `WindDownActivity`. The close mark, the later button, the back key and the Android 13+ back
 * gesture all route to `dismiss`, which just finishes.
 */
package com.lormezo.app;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

/**
 * 入睡前 10 分钟的强提醒。
 */
public class TakeoverPromptActivity extends SleepActivity {
    /**
     * Bedtime in minutes since midnight, taken from the intent extra or else the stored
     * preference, and forwarded to the ritual.
     */
    private int bedtime;
    /**
     * Either a `preview` or a `test` extra counts as preview. The ritual then receives
     * `from_alarm` = false.
     */
    private boolean preview;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureWindow(true);
        showWhenLockedAndTurnOn();
        keepScreenOn(true);
        // A fixed 0.25 brightness keeps the prompt readable without a full-brightness glare at
        // night.
        setScreenBrightness(0.25f);
        SleepPrefs prefs = new SleepPrefs(this);
        bedtime = getIntent().getIntExtra("bedtime", prefs.bedtimeMinutes());
        preview = getIntent().getBooleanExtra("preview", false) || getIntent().getBooleanExtra("test", false);
        // 由闹钟直接拉起本界面时，补记一次闹钟并发出提醒通知。
        if (getIntent().getBooleanExtra("from_activity_alarm", false)) {
            prefs.recordAlarm("takeover");
            NotificationHelper.showTakeover(this, bedtime);
        }

        FrameLayout root = new FrameLayout(this);
        // An alpha of 0xF2 makes the dark blue backdrop nearly opaque while letting the sky layer
        // show faintly.
        root.setBackgroundColor(0xF20A0D1E);

        NightSkyView sky = new NightSkyView(this);
        sky.setAlpha(0.70f);
        // -1 means MATCH_PARENT here, so the sky fills the whole screen. In the card layout
        // params, -2 means WRAP_CONTENT.
        root.addView(sky, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout card = Ui.column(this);
        card.setPadding(Ui.dp(this, 24), Ui.dp(this, 22), Ui.dp(this, 24), Ui.dp(this, 22));
        card.setBackground(Ui.gradient(0xFF1B1F3A, 0xFF11152A, 28, this));
        card.setElevation(Ui.dp(this, 10));
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(-1, -2);
        // Centered vertically, full width less a 20 dp margin on each side.
        cardLp.gravity = Gravity.CENTER; cardLp.leftMargin = Ui.dp(this, 20); cardLp.rightMargin = Ui.dp(this, 20);
        root.addView(card, cardLp);

        LinearLayout top = Ui.row(this);
        top.addView(Ui.text(this, "☾", 25, Ui.AMBER));
        TextView eyebrow = Ui.text(this, "  安睡吧  ·  10 分钟引导", 10.5f, Ui.LAVENDER_DIM);
        eyebrow.setLetterSpacing(0.08f); top.addView(eyebrow);
        // A zero-width spacer with weight 1 takes all spare room, pushing the close mark to the
        // right edge.
        top.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        // 右上角关闭键。
        TextView close = Ui.text(this, "×", 22, Ui.TEXT_FAINT); close.setGravity(Gravity.CENTER);
        // The extra left padding widens the touch area of the small × glyph.
        close.setPadding(Ui.dp(this, 10), 0, Ui.dp(this, 4), Ui.dp(this, 6));
        close.setOnClickListener(v -> dismiss());
        top.addView(close);
        card.addView(top);

        TextView title = Ui.text(this, "该准备睡了", 30, Ui.TEXT); title.setLetterSpacing(0.04f);
        LinearLayout.LayoutParams titleLp = Ui.lp(this, -2, -2); titleLp.topMargin = Ui.dp(this, 20);
        card.addView(title, titleLp);

        TextView body = Ui.body(this, "今晚 " + Ui.hm(bedtime) + " 入睡。\n先做完三件小事，再把手机放下。");
        body.setTextSize(13.5f);
        LinearLayout.LayoutParams bodyLp = Ui.lp(this, -2, -2); bodyLp.topMargin = Ui.dp(this, 8);
        card.addView(body, bodyLp);

        // "三件小事"药丸，仅作展示，不可点击。
        LinearLayout pills = Ui.row(this);
        LinearLayout.LayoutParams pillsLp = Ui.lp(this, -1, -2); pillsLp.topMargin = Ui.dp(this, 16); card.addView(pills, pillsLp);
        String[] pillLabels = {"刷牙", "上厕所", "关灯"};
        for (int i = 0; i < pillLabels.length; i++) {
            TextView pill = Ui.text(this, pillLabels[i], 11.5f, Ui.AMBER_SOFT);
            pill.setGravity(Gravity.CENTER);
            pill.setPadding(Ui.dp(this, 9), Ui.dp(this, 7), Ui.dp(this, 9), Ui.dp(this, 7));
            pill.setBackground(Ui.rounded(0x22EAC58F, 12, this));
            // Zero width with weight 1 gives the three pills equal widths. Only pills after the
            // first get a left margin, so the gaps sit between them.
            LinearLayout.LayoutParams pLp = new LinearLayout.LayoutParams(0, -2, 1);
            if (i > 0) pLp.leftMargin = Ui.dp(this, 7);
            pills.addView(pill, pLp);
        }

        TextView start = Ui.primaryButton(this, "现在开始仪式  →");
        LinearLayout.LayoutParams startLp = Ui.lp(this, -1, -2); startLp.topMargin = Ui.dp(this, 20); card.addView(start, startLp);
        start.setOnClickListener(v -> startRitual());

        TextView later = Ui.ghostButton(this, "稍后再说");
        LinearLayout.LayoutParams laterLp = Ui.lp(this, -1, -2); laterLp.topMargin = Ui.dp(this, 8); card.addView(later, laterLp);
        later.setOnClickListener(v -> dismiss());

        // The note is informational only; nothing in this activity starts the sleep timer or turns
        // off the screen.
        TextView note = Ui.text(this, "开始后会进入全屏仪式；5 分钟声音结束后自动熄屏。\n这一步只做引导，不会自动开始。", 10f, Ui.TEXT_FAINT);
        note.setGravity(Gravity.CENTER); note.setLineSpacing(Ui.dp(this, 2), 1f); note.setPadding(0, Ui.dp(this, 14), 0, 0); card.addView(note);
        setContentView(root);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ 的返回手势同样关闭提醒。
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::dismiss);
        }
    }

    /**
     * Clears every notification posted through `NotificationHelper`, then opens the wind-down
     * ritual with the same bedtime and the preview flag. A real launch is marked `from_alarm`.
     */
    private void startRitual() {
        NotificationHelper.cancelAll(this);
        startActivity(new Intent(this, WindDownActivity.class)
                .putExtra("from_alarm", !preview)
                .putExtra("preview", preview)
                .putExtra("bedtime", bedtime));
        // The transition override is called right after `finish` so that closing cross-fades
        // instead of playing the default animation.
        finish(); overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void dismiss() {
        // Unlike startRitual, this cancels only the takeover notification and leaves the others in
        // place.
        NotificationHelper.cancel(this, NotificationHelper.ID_RITUAL);
        // Finishes with the same fade as `startRitual`, without launching anything.
        finish(); overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * This handles back presses on versions without the invoked-callback dispatcher, so every path
     * leads to `dismiss`.
     */
    @Override public void onBackPressed() { dismiss(); }
}
