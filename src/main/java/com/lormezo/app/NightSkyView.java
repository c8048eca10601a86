/*
 * Draws an animated night-sky background: a diagonal gradient, a soft radial glow, 76 twinkling
 * stars, three drifting translucent ovals and an optional crescent moon with a halo and a small
 * dot beside it. The constructor generates star positions, sizes and phases once from a fixed-seed
 * Random, so every instance lays out the same star field. Elapsed time since start drives the
 * twinkle and the drift. onAttachedToWindow resets start and begins redrawing, onDraw reschedules
 * itself while running is true, and onDetachedFromWindow clears that flag to end the loop.
 */
package com.lormezo.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

public class NightSkyView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint starPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint moonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path moonPath = new Path();
    private final RectF rect = new RectF();
    /**
     * Parallel per-star arrays: sx and sy are fractions of width and height, sr is a radius in dp,
     * and sp is a twinkle phase in radians; all four must keep one length because the loops index
     * them all by sx.length.
     */
    private final float[] sx = new float[76], sy = new float[76], sr = new float[76], sp = new float[76];
    private long start;
    private boolean running;
    private boolean moonVisible = true;

    public NightSkyView(Context c) { this(c, null); }

    public NightSkyView(Context c, AttributeSet a) {
        super(c, a);
        setLayerType(LAYER_TYPE_HARDWARE, null);
        // A fixed seed makes the star layout deterministic across instances and launches.
        Random r = new Random(20261104L);
        for (int i = 0; i < sx.length; i++) {
            sx[i] = r.nextFloat();
            // y is capped at 68% of the height so stars stay in the upper part of the sky.
            sy[i] = r.nextFloat() * 0.68f;
            // Radius ranges from 0.7 to 2.2 dp; onDraw multiplies it by display density.
            sr[i] = 0.7f + r.nextFloat() * 1.5f;
            // Random phases from 0 to about 2π keep the stars from pulsing in unison.
            sp[i] = r.nextFloat() * 6.28f;
        }
        // Set here as well so t is defined even if onDraw runs before attachment.
        start = SystemClock.uptimeMillis();
    }

    /**
     * Only switches the moon branch of onDraw; invalidate forces a redraw so the change shows even
     * when the animation loop is not running.
     */
    public void setMoonVisible(boolean visible) {
        moonVisible = visible;
        invalidate();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // running must be true before the first frame, or onDraw would not post the next one;
        // resetting start restarts animation time at zero on every attach.
        running = true;
        start = SystemClock.uptimeMillis();
        postInvalidateOnAnimation();
    }

    @Override protected void onDetachedFromWindow() {
        // Clearing the flag ends the loop because onDraw stops rescheduling; a frame that is
        // already posted can still draw once more.
        running = false;
        super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas c) {
        // Elapsed seconds, e.g. 2500 ms gives t = 2.5.
        float t = (SystemClock.uptimeMillis() - start) / 1000f;
        float w = getWidth(), h = getHeight();
        // Skips frames before layout has given the view a size.
        if (w <= 0 || h <= 0) return;

        // Sky
        paint.setShader(new LinearGradient(0, 0, w * 0.45f, h,
            new int[]{Color.parseColor("#0A0D1E"), Color.parseColor("#10142B"), Color.parseColor("#0C1024")},
            new float[]{0f, 0.58f, 1f}, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, w, h, paint);

        glowPaint.setShader(new RadialGradient(w * 0.18f, h * 0.18f, w * 0.76f,
            new int[]{0x1A6E5C9E, 0x0D4D4278, 0x000A0D1E},
            new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, w, h, glowPaint);

        // Stars
        for (int i = 0; i < sx.length; i++) {
            // Maps the sine to 0..1, then to alpha 0.16..0.54 with a period of about 11.4 s; at
            // sin = 1, a = 0.54 and the alpha byte is 137.
            float a = 0.16f + 0.38f * (0.5f + 0.5f * (float) Math.sin(t * 0.55f + sp[i]));
            starPaint.setColor(Color.argb((int) (a * 255), 232, 222, 248));
            c.drawCircle(sx[i] * w, sy[i] * h, sr[i] * getResources().getDisplayMetrics().density, starPaint);
        }

        // Soft clouds
        paint.setShader(null);
        paint.setColor(0x0E7C6EA8);
        for (int i = 0; i < 3; i++) {
            // Speeds are 4, 6.4 and 8.8 px/s, offset by 260 px, and x wraps over w + 340 so it
            // runs from -170 to w + 170; e.g. w = 1080, i = 0, t = 100 gives 400 % 1420 - 170 =
            // 230.
            float x = ((t * (4f + i * 2.4f) + i * 260) % (w + 340)) - 170;
            // Bands start at 56% of the height and step down 8% each; each oval is 320 px wide and
            // 6% of the height tall.
            rect.set(x, h * (0.56f + i * 0.08f), x + 320, h * (0.62f + i * 0.08f));
            c.drawOval(rect, paint);
        }

        if (moonVisible) {
            // Moon sits in the upper right with a radius of 6.5% of the shorter side.
            float cx = w * 0.81f, cy = h * 0.19f, r = Math.min(w, h) * 0.065f;
            glowPaint.setShader(new RadialGradient(cx, cy, r * 3.2f,
                new int[]{0x24F3DDB9, 0x0DF3DDB9, 0x00F3DDB9},
                new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
            c.drawCircle(cx, cy, r * 3.2f, glowPaint);
            buildCrescent(cx, cy, r);
            moonPaint.setShader(new LinearGradient(cx - r, cy - r, cx + r, cy + r,
                new int[]{0xFFF6E7C8, 0xFFDFC095},
                null, Shader.TileMode.CLAMP));
            c.drawPath(moonPath, moonPaint);
            moonPaint.setShader(null);
            starPaint.setColor(0xBFF3DDB9);
            // starPaint can be reused here because the star loop sets its colour again on every
            // frame.
            c.drawCircle(cx + r * 1.7f, cy - r * 1.1f, r * 0.09f, starPaint);
        }

        // Schedules the next frame about 42 ms later, roughly 24 fps, while the view is attached.
        if (running) postInvalidateDelayed(42);
    }

    /**
     * The cut ellipse is 1.04r wide and r tall, centred 0.42r right of and 0.12r above the moon's
     * centre, so subtracting it from the full disc leaves a crescent facing left.
     */
    private void buildCrescent(float cx, float cy, float r) {
        moonPath.reset();
        moonPath.addOval(cx - r, cy - r, cx + r, cy + r, Path.Direction.CW);
        Path cut = new Path();
        cut.addOval(cx - r * 0.62f, cy - r * 1.12f, cx + r * 1.46f, cy + r * 0.88f, Path.Direction.CW);
        moonPath.op(cut, Path.Op.DIFFERENCE);
    }
}
