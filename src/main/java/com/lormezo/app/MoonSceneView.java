/*
 * Paints a static night scene except for twinkling stars, with a glowing crescent moon, a faint
 * arc and dot, two layered hills and a small house with a lit window. Shapes are drawn back to
 * front, so later shapes cover earlier ones. One shared paint and one path are reconfigured for
 * each shape in turn. Attaching to the window resets the clock and starts a redraw loop that stops
 * after detaching.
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

public class MoonSceneView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final Path cut = new Path();
    private final RectF arcBounds = new RectF();
    /**
     * Star positions stored as interleaved x, y fractions of the view size, read at i*2 and i*2+1
     * for the 21 stars.
     */
    private final float[] stars = new float[42];
    private final float[] starPhase = new float[42];
    private long start;
    private boolean running;

    public MoonSceneView(Context context) { this(context, null); }
    public MoonSceneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A fixed seed gives the same star layout on every construction, and because positions are
        // fractions, the layout scales with any view size.
        Random random = new Random(77);
        for (int i = 0; i < 21; i++) {
            stars[i * 2] = random.nextFloat();
            // Star heights stay within the top .62 of the view, above the back hill, which begins
            // near .7 of the height.
            stars[i * 2 + 1] = random.nextFloat() * .62f;
            starPhase[i] = random.nextFloat() * 6.28f;
        }
        start = SystemClock.uptimeMillis();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow(); running = true; start = SystemClock.uptimeMillis(); postInvalidateOnAnimation();
    }
    @Override protected void onDetachedFromWindow() { running = false; super.onDetachedFromWindow(); }

    @Override protected void onDraw(Canvas canvas) {
        float width = getWidth(), height = getHeight();
        if (width <= 0 || height <= 0) return;
        float seconds = (SystemClock.uptimeMillis() - start) / 1000f;
        for (int i = 0; i < 21; i++) {
            // Brightness swings between .18 and .60, an alpha of 45 to 153, with a period of about
            // 13 s (2π / .48); each star is offset by its own phase.
            float blink = .18f + ((float) Math.sin(seconds * .48f + starPhase[i]) * .5f + .5f) * .42f;
            paint.setColor(Color.argb((int) (255 * blink), 237, 227, 250));
            canvas.drawCircle(stars[i * 2] * width, stars[i * 2 + 1] * height, 1.1f, paint);
        }
        float cx = width * .72f, cy = height * .28f;
        // Taking the smaller limit keeps the moon in proportion in both wide and tall views.
        float radius = Math.min(width * .12f, height * .23f);
        glow.setShader(new RadialGradient(cx, cy, radius * 3.7f,
                new int[]{0x36F3DDB9, 0x12F3DDB9, 0x00F3DDB9},
                new float[]{0, .5f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, radius * 3.7f, glow);
        // crescent: full disc minus an offset disc
        path.reset();
        path.addOval(cx - radius, cy - radius, cx + radius, cy + radius, Path.Direction.CW);
        cut.reset();
        // The cut is an oval centered at (cx + .4r, cy − .2r), offset up and to the right, so
        // subtracting it leaves a crescent lit along the lower left.
        cut.addOval(cx - radius * .55f, cy - radius * 1.25f, cx + radius * 1.35f, cy + radius * .85f, Path.Direction.CW);
        path.op(cut, Path.Op.DIFFERENCE);
        paint.setShader(new LinearGradient(cx - radius, cy - radius, cx + radius, cy + radius,
                new int[]{0xFFF7E8C8, 0xFFDDBD8E}, null, Shader.TileMode.CLAMP));
        canvas.drawPath(path, paint);
        // The shader must be cleared for the solid colors that follow, since a set shader
        // overrides the paint color.
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Ui.dp(getContext(), .8f));
        paint.setColor(0x2EEAC58F);
        arcBounds.set(cx - radius * 2.2f, cy - radius * 1.5f, cx + radius * 1.5f, cy + radius * 2.0f);
        // Angles run clockwise from three o'clock, so a 190° sweep starting at 205° passes over
        // the top of the bounds, which are shifted left of the moon.
        canvas.drawArc(arcBounds, 205, 190, false, paint);
        // This fill style stays set through the hills and the house and into the next frame's star
        // loop.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFEAC58F);
        canvas.drawCircle(cx - radius * 1.95f, cy + radius * .15f, 2.4f, paint);

        path.reset();
        // Each hill is closed down to the bottom edge, so its vertical gradient fills all the
        // ground below the curve; the front hill is drawn second so that it covers the back one.
        path.moveTo(0, height * .87f);
        path.cubicTo(width * .18f, height * .7f, width * .34f, height * .78f, width * .52f, height * .83f);
        path.cubicTo(cx, height * .89f, width * .86f, height * .77f, width, height * .83f);
        path.lineTo(width, height); path.lineTo(0, height); path.close();
        paint.setShader(new LinearGradient(0, height * .7f, 0, height,
                new int[]{0xFF14182F, 0xFF0C1023}, null, Shader.TileMode.CLAMP));
        canvas.drawPath(path, paint);
        path.reset();
        path.moveTo(0, height * .93f);
        path.cubicTo(width * .2f, height * .84f, width * .38f, height * .93f, width * .55f, height * .91f);
        path.cubicTo(width * .76f, height * .88f, width * .88f, height * .95f, width, height * .91f);
        path.lineTo(width, height); path.lineTo(0, height); path.close();
        paint.setShader(new LinearGradient(0, height * .86f, 0, height,
                new int[]{0xFF0B0E20, 0xFF080A18}, null, Shader.TileMode.CLAMP));
        canvas.drawPath(path, paint);

        // The house stands on the back hill near x = .31; its roof overhangs the walls by .12 of
        // their width on each side and peaks 1.55 wall heights above the base.
        float tx = width * .31f, ty = height * .865f;
        float tw = width * .072f, th = height * .075f;
        paint.setShader(null);
        paint.setColor(0xFF11142A);
        canvas.drawRect(tx, ty - th, tx + tw, ty, paint);
        path.reset();
        path.moveTo(tx - tw * .12f, ty - th); path.lineTo(tx + tw * .5f, ty - th * 1.55f); path.lineTo(tx + tw * 1.12f, ty - th); path.close();
        canvas.drawPath(path, paint);
        paint.setColor(0xCCEAC58F);
        canvas.drawRect(tx + tw * .38f, ty - th * .62f, tx + tw * .6f, ty - th * .34f, paint);
        paint.setColor(0x22EAC58F);
        canvas.drawCircle(tx + tw * .49f, ty - th * .48f, tw * .26f, paint);
        // Roughly 18 frames per second, where only the star blink changes from one frame to the
        // next.
        if (running) postInvalidateDelayed(55);
    }
}
