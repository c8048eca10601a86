/*
 * Animates a breathing guide in which each frame works out the time since startedAt, picks the
 * intro or a 4-7-8 phase, and from that sets the orb size, the phase label, the countdown and a
 * hint line. It then draws faint rings, a gradient orb and three lines of text below it. start()
 * resets the clock and begins the redraw loop, while stop() and detaching only end the
 * self-scheduled redraws. Reattaching resumes drawing without resetting the clock, so the phase
 * keeps following uptime across pauses.
 */
package com.lormezo.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class BreathingOrbView extends View {
    /**
     * One full cycle of 4000 + 7000 + 8000 ms, matching the phase bounds tested in onDraw.
     */
    private static final long CYCLE = 19_000L;
    /**
     * Length of the opening "准备" stage that runs before the first cycle begins.
     */
    private static final long INTRO = 25_000L;

    private final Paint orb = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private long startedAt;
    private boolean running;
    /**
     * Set only by start(), so onAttachedToWindow restarts the loop only for a view that was
     * started; a fresh view draws once without looping.
     */
    private boolean started;

    public BreathingOrbView(Context context) { this(context, null); }
    public BreathingOrbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        startedAt = SystemClock.uptimeMillis();
    }

    public void start() { started = true; running = true; startedAt = SystemClock.uptimeMillis(); postInvalidateOnAnimation(); }
    public void stop() { running = false; }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (started) { running = true; postInvalidateOnAnimation(); }
    }

    @Override protected void onDetachedFromWindow() { running = false; super.onDetachedFromWindow(); }

    @Override protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        float cx = w / 2f, cy = h * .43f;
        float base = Math.min(w * .29f, h * .27f);
        long elapsed = SystemClock.uptimeMillis() - startedAt;
        float scale;
        String label;
        String count;
        int color = Ui.AMBER;
        String hint;
        if (elapsed < INTRO) {
            // During the intro the orb idles near .66 of base, swaying ±.045 with a period of
            // about 9 s (2π / .7).
            scale = .66f + (float) Math.sin(elapsed / 1000f * .7f) * .045f;
            label = "准备";
            count = "";
            hint = "先听一听引导，跟着声音就好";
            color = Ui.AMBER;
        } else {
            // 4 s inhale, 7 s hold, 8 s exhale
            long phase = (elapsed - INTRO) % CYCLE;
            if (phase < 4000) {
                float t = phase / 4000f;
                scale = .6f + easeInOut(t) * .4f;
                // The countdown shows the whole seconds left in the phase, rounded up, so the
                // inhale reads 4, 3, 2, 1; phase 2500 gives ceil(1.5) = 2 and a scale of .6 +
                // .71875 × .4 = .8875.
                count = String.valueOf(Math.max(1, (int) Math.ceil((4000 - phase) / 1000.0)));
                label = "吸气";
                hint = "用鼻子，慢慢吸气";
                color = Ui.AMBER;
            } else if (phase < 11000) {
                float t = (phase - 4000) / 7000f;
                // Held at full size with a ±1.2% wobble, where t × 4π completes two sine periods
                // over the 7 s hold.
                scale = 1f + (float) Math.sin(t * Math.PI * 4) * .012f;
                count = String.valueOf(Math.max(1, (int) Math.ceil((11000 - phase) / 1000.0)));
                label = "屏息";
                hint = "轻轻屏住，不要用力";
                color = Ui.LAVENDER;
            } else {
                float t = (phase - 11000) / 8000f;
                // Mirrors the inhale, shrinking from 1 back to .6, which is the size the next
                // inhale starts from.
                scale = 1f - easeInOut(t) * .4f;
                count = String.valueOf(Math.max(1, (int) Math.ceil((CYCLE - phase) / 1000.0)));
                label = "呼气";
                hint = "用嘴，缓缓呼气";
                color = Ui.SUCCESS;
            }
        }
        float r = base * scale;

        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(Ui.dp(getContext(), .8f));
        for (int i = 1; i <= 3; i++) {
            // Three rings 17, 34 and 51 dp outside the orb with alpha 23, 16 and 9, each fainter
            // the further out it sits.
            ring.setColor(Color.argb(30 - i * 7, 200, 190, 234));
            canvas.drawCircle(cx, cy, r + Ui.dp(getContext(), i * 17), ring);
        }
        orb.setShader(new RadialGradient(cx - r * .18f, cy - r * .2f, r * 1.55f,
                new int[]{0x66F3DDB9, 0x33C8BDEA, 0x12202443},
                new float[]{0, .55f, 1}, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, r, orb);
        orb.setShader(new LinearGradient(cx - r, cy - r, cx + r, cy + r,
                new int[]{0xE6F3DDB9, 0xA8EAC58F, 0x44C8BDEA}, null, Shader.TileMode.CLAMP));
        // The orb paint is reused for the outline. Style, shader and alpha are restored below so the
        // next frame's glow fill draws as FILL at full strength.
        orb.setStyle(Paint.Style.STROKE);
        orb.setStrokeWidth(Ui.dp(getContext(), 1.1f));
        canvas.drawCircle(cx, cy, r, orb);
        orb.setStyle(Paint.Style.FILL);
        orb.setShader(null);
        orb.setColor(0x22FFF5DC);
        canvas.drawCircle(cx, cy, r * .36f, orb);
        orb.setAlpha(0xFF);

        text.setColor(0xFFF4EFFB);
        text.setTextSize(Ui.sp(getContext(), 28f));
        text.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        // The text is offset from the orb edge r, so all three lines move with the orb as it grows
        // and shrinks.
        canvas.drawText(label, cx, cy + r + Ui.dp(getContext(), 55f), text);
        text.setColor(color);
        text.setTextSize(Ui.sp(getContext(), 44f));
        canvas.drawText(count, cx, cy + r + Ui.dp(getContext(), 105f), text);
        text.setColor(Ui.TEXT_DIM);
        text.setTextSize(Ui.sp(getContext(), 12f));
        canvas.drawText(hint, cx, cy + r + Ui.dp(getContext(), 134f), text);

        // About 30 frames per second while running; once running is false, no further frame is
        // scheduled.
        if (running) postInvalidateDelayed(33);
    }

    /**
     * Quadratic ease-in-out that is slow at both ends: .25 maps to .125, .5 to .5 and .75 to .875.
     */
    private static float easeInOut(float t) {
        return t < .5f ? 2f * t * t : 1f - (float) Math.pow(-2 * t + 2, 2) / 2f;
    }
}
