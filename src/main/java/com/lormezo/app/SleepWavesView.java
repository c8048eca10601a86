/*
 * Animates a looping night-sky backdrop: a soft glow, five rings that spread outward and fade, a
 * bright core, 34 twinkling dots that drift slowly, and a faint bar below the center. Everything
 * is derived from the seconds elapsed since `start`, so each frame is a pure function of time.
 * Attaching to a window resets the clock and starts the redraw loop. Each `onDraw` then schedules
 * the next frame until detaching clears `running`.
 */
package com.lormezo.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

public class SleepWavesView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Dot positions as fractions of width and height, plus per-dot speed factors from 0.2 to 0.9,
     * filled once from a fixed-seed Random so every instance shows the same layout.
     */
    private final float[] px = new float[34];
    private final float[] py = new float[34];
    private final float[] pv = new float[34];
    private boolean running;
    /**
     * Time origin for the animation; it is reset on attach so the rings restart from their initial
     * phases.
     */
    private long start;

    public SleepWavesView(Context c) { this(c, null); }
    public SleepWavesView(Context c, AttributeSet a) {
        super(c, a);
        Random r = new Random(19);
        for (int i = 0; i < px.length; i++) {
            px[i] = r.nextFloat();
            py[i] = r.nextFloat();
            pv[i] = 0.2f + r.nextFloat() * 0.7f;
        }
        start = SystemClock.uptimeMillis();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        running = true;
        start = SystemClock.uptimeMillis();
        postInvalidateOnAnimation();
    }

    @Override protected void onDetachedFromWindow() {
        running = false;
        super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        // Before layout the size is zero, and there is nothing to draw.
        if (w <= 0 || h <= 0) return;
        float t = (SystemClock.uptimeMillis() - start) / 1000f;
        float cx = w / 2f, cy = h * 0.44f;

        // 外层柔和辉光。
        glow.setShader(new RadialGradient(cx, cy, w * 0.62f,
                new int[]{0x22C8BDEA, 0x0BEAC58F, 0x000A0D1E},
                new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, w * 0.62f, glow);

        // 向外扩散的波纹环。
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Ui.dp(getContext(), 0.8f));
        for (int ring = 0; ring < 5; ring++) {
            // Each ring takes 9 s to travel outward, and the 0.2 offsets spread the five rings
            // evenly. For example, at t = 4.5 s ring 3 has p = (0.5 + 0.6) % 1 = 0.1, close to the
            // inner edge.
            float p = (t / 9f + ring * 0.2f) % 1f;
            float radius = Ui.dp(getContext(), 24f) + p * w * 0.48f;
            // Opacity falls linearly from 42 at the inner edge to 0 as p reaches 1, so each ring
            // fades out before it wraps back.
            int a = (int) (42 * (1f - p));
            paint.setColor(Color.argb(a, 220, 200, 185));
            canvas.drawCircle(cx, cy, radius, paint);
        }

        paint.setStyle(Paint.Style.FILL);
        glow.setShader(new RadialGradient(cx, cy, w * 0.13f,
                new int[]{0x55F3DDB9, 0x22C8BDEA, 0x00181C36},
                new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, w * 0.13f, glow);
        // The shader is cleared so that the dots and the bar below are filled with their flat
        // colors rather than the gradient.
        glow.setShader(null);

        for (int i = 0; i < px.length; i++) {
            float baseX = px[i], spd = pv[i];
            // Dots rise at 0.0018 × speed screen heights per second, and the x term below drifts
            // right at 0.0025 × speed widths per second, with % 1f wrapping them around.
            float y = (py[i] - 0.0018f * t * spd + 1f) % 1f;
            // The twinkle factor swings between 0.15 and 0.55, giving alpha from about 38 to 140.
            // Adding i to the phase keeps the dots from pulsing in unison.
            float tw = 0.15f + 0.4f * (0.5f + 0.5f * (float) Math.sin(t * 0.4f + i));
            paint.setColor(Color.argb((int) (255 * tw), 232, 218, 248));
            canvas.drawCircle((baseX + 0.0025f * t * spd) % 1f * w, y * h, 1.2f, paint);
        }

        // 底部短横线。
        paint.setColor(0x18F3DDB9);
        canvas.drawRect(w * 0.44f, h * 0.720f, w * 0.56f, h * 0.724f, paint);

        // The next frame follows in 42 ms, about 24 fps, while the view is attached.
        if (running) postInvalidateDelayed(42);
    }
}
