/*
 * Shows a reminder card that can appear over the lock screen, with a live countdown to when the
 * wind-down takes over. It then either hands off to WindDownActivity or closes. onCreate reads the
 * bedtime and builds the whole view tree in code. A once-per-second ticker, started in onResume
 * and stopped in onPause, keeps the countdown current. The leaving flag is shared by startRitual,
 * dismissReminder and update. It blocks a second start and freezes the status text once the user
 * leaves.
 */
package com.lormezo.app;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.util.Calendar;

/** Full-screen pre-sleep reminder counting down to the start of the wind-down. */
public class ReminderActivity extends SleepActivity {
    /**
     * Bound to the main looper, so the ticker updates views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Minutes since midnight, for example 1350 for 22:30.
     */
    private int bedtime;
    private TextView countdown;
    private TextView state;
    private boolean leaving;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        configureWindow(false);
        showWhenLockedAndTurnOn();
        // An explicit "bedtime" extra wins; otherwise the stored bedtime is used.
        bedtime = getIntent().getIntExtra("bedtime", new SleepPrefs(this).bedtimeMinutes());
        setScreenBrightness(.25f);
        // The reminder notification is cancelled here and again in dismissReminder.
        NotificationHelper.cancel(this, NotificationHelper.ID_REMINDER);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xE60A0D1E);
        NightSkyView sky = new NightSkyView(this); sky.setAlpha(.55f);
        // In the layout params here, -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
        root.addView(sky, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout card = Ui.column(this);
        card.setPadding(Ui.dp(this, 24), Ui.dp(this, 22), Ui.dp(this, 24), Ui.dp(this, 22));
        card.setBackground(Ui.gradient(0xFF1B1F3A, 0xFF14182F, 28, this));
        card.setElevation(Ui.dp(this, 10));
        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(-1, -2);
        cardLp.gravity = Gravity.CENTER; cardLp.leftMargin = Ui.dp(this, 22); cardLp.rightMargin = Ui.dp(this, 22);
        root.addView(card, cardLp);

        LinearLayout head = Ui.row(this);
        head.addView(Ui.text(this, "☾", 26, Ui.AMBER));
        TextView app = Ui.text(this, "  安睡吧  ·  15 分钟提醒", 11, Ui.LAVENDER_DIM); app.setLetterSpacing(.08f);
        head.addView(app);
        // A zero-width spacer with weight 1 absorbs the free space, so the close button sits at
        // the right edge.
        head.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        TextView close = Ui.text(this, "×", 23, Ui.TEXT_FAINT); close.setGravity(Gravity.CENTER);
        close.setPadding(Ui.dp(this, 10), 0, Ui.dp(this, 4), Ui.dp(this, 6));
        close.setOnClickListener(v -> dismissReminder());
        head.addView(close);
        card.addView(head);

        TextView title = Ui.text(this, "该收一收了", 31, Ui.TEXT);
        title.setLetterSpacing(.04f);
        LinearLayout.LayoutParams titleLp = Ui.lp(this, -2, -2); titleLp.topMargin = Ui.dp(this, 18);
        card.addView(title, titleLp);

        TextView msg = Ui.body(this, "今晚 " + Ui.hm(bedtime) + " 入睡。\n先留 5 分钟自由时间，然后安睡吧会接管屏幕，陪你做完睡前仪式。");
        msg.setTextSize(13.5f);
        LinearLayout.LayoutParams msgLp = Ui.lp(this, -2, -2); msgLp.topMargin = Ui.dp(this, 9);
        card.addView(msg, msgLp);

        LinearLayout statusBox = Ui.row(this);
        statusBox.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 14));
        statusBox.setBackground(Ui.rounded(0x3310142B, 17, this));
        LinearLayout.LayoutParams boxLp = Ui.lp(this, -1, -2); boxLp.topMargin = Ui.dp(this, 18);
        card.addView(statusBox, boxLp);
        LinearLayout left = Ui.column(this);
        left.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        state = Ui.text(this, "自由时间", 11, Ui.LAVENDER_DIM); state.setLetterSpacing(.12f);
        left.addView(state);
        TextView hint = Ui.text(this, "到点会弹窗引导你开始", 10.5f, Ui.TEXT_FAINT);
        hint.setPadding(0, Ui.dp(this, 4), 0, 0); left.addView(hint);
        statusBox.addView(left);
        // Placeholder text, replaced by the update() call at the end of onCreate.
        countdown = Ui.text(this, "04:59", 29, Ui.AMBER_SOFT);
        countdown.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
        statusBox.addView(countdown);

        LinearLayout actions = Ui.row(this);
        LinearLayout.LayoutParams actionsLp = Ui.lp(this, -1, -2); actionsLp.topMargin = Ui.dp(this, 18);
        card.addView(actions, actionsLp);
        TextView dismiss = Ui.ghostButton(this, "再自由 5 分钟");
        dismiss.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        dismiss.setOnClickListener(v -> dismissReminder());
        TextView start = Ui.primaryButton(this, "现在开始准备  →");
        // Weights 1 and 1.45 split the row's width, so the start button takes 1.45/2.45, roughly
        // 59%, less its left margin.
        LinearLayout.LayoutParams startLp = new LinearLayout.LayoutParams(0, -2, 1.45f); startLp.leftMargin = Ui.dp(this, 10);
        start.setLayoutParams(startLp);
        start.setOnClickListener(v -> startRitual());
        actions.addView(dismiss); actions.addView(start);

        // The stated window matches the range SleepPrefs clamps bedtimes to, MIN_BEDTIME to
        // MAX_BEDTIME.
        TextView windowNote = Ui.text(this, "提醒只会在 21:00 – 23:00 的入睡窗口内出现", 10, Ui.TEXT_FAINT);
        windowNote.setGravity(Gravity.CENTER);
        windowNote.setPadding(0, Ui.dp(this, 14), 0, 0);
        card.addView(windowNote);
        setContentView(root);
        // On 13+ back gestures go through the dispatcher, while older versions reach
        // onBackPressed; both end in dismissReminder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::dismissReminder);
        }
        update();
    }

    /**
     * Reposts itself every second until onPause removes it.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() { update(); handler.postDelayed(this, 1000); }
    };

    private void update() {
        long now = System.currentTimeMillis();
        Calendar c = Calendar.getInstance();
        // The target is today's date at the bedtime hour and minute; for example, 1350 gives 22/60
        // = 22 and 1350 % 60 = 30, so 22:30:00.000.
        c.set(Calendar.HOUR_OF_DAY, bedtime / 60);
        c.set(Calendar.MINUTE, bedtime % 60);
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        // Seconds until bedtime minus the takeover lead, floored at 0, with integer division
        // dropping the partial second. The date is not advanced, so a bedtime already passed today
        // yields 0 rather than a countdown to tomorrow.
        long left = Math.max(0, (c.getTimeInMillis() - AlarmScheduler.TAKEOVER_LEAD_MS - now) / 1000);
        if (countdown != null) countdown.setText(Ui.mmss(left));
        // This fires on every tick once the countdown reaches zero, but it writes the same text
        // each time.
        if (left <= 0 && !leaving) state.setText("到时间了 · 现在开始");
    }

    private void startRitual() {
        if (leaving) return; leaving = true;
        // Clears all of the app's notifications, not only the reminder, before the wind-down
        // screen starts.
        NotificationHelper.cancelAll(this);
        startActivity(new Intent(this, WindDownActivity.class)
            .putExtra("from_reminder", true).putExtra("bedtime", bedtime));
        // Calling overridePendingTransition right after finish applies the fade to this exit.
        finish(); overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void dismissReminder() {
        // Setting leaving here also stops any later tick from rewriting the status text.
        leaving = true;
        NotificationHelper.cancel(this, NotificationHelper.ID_REMINDER);
        finish(); overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Removing before posting keeps a single ticker chain even if onResume runs twice without an
     * onPause in between.
     */
    @Override protected void onResume() { super.onResume(); handler.removeCallbacks(ticker); handler.post(ticker); }
    @Override protected void onPause() { super.onPause(); handler.removeCallbacks(ticker); }
    @Override public void onBackPressed() { dismissReminder(); }
}
