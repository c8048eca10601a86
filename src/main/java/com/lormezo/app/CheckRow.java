/*
 * Builds a clickable task row from a custom check circle, a weighted column with title and
 * description, and a status pill. A click on a row that is not done calls setDone(true, true)
 * before the listener, so the listener already sees isDone() true. Callers can also use setDone to
 * restore state without animation. It updates the circle, the struck-through title, the status
 * text and colors, and the haptics together. CheckCircle keeps a checked flag and a progress value
 * from 0 to 1 that drives its fade and the reveal of its check mark.
 */
package com.lormezo.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CheckRow extends LinearLayout {
    public interface Listener { void onDone(CheckRow row); }
    private Listener listener;
    private final CheckCircle circle;
    private final TextView title;
    private final TextView status;
    private boolean done;

    public CheckRow(Context context, String icon, String name, String desc) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(Ui.dp(context, 14), Ui.dp(context, 13), Ui.dp(context, 14), Ui.dp(context, 13));
        setBackground(Ui.ripple(context, Ui.roundedStroke(Ui.SURFACE_2, 0x222B2F52, 17f, 1f, context)));
        setClickable(true);
        setFocusable(true);
        setMinimumHeight(Ui.dp(context, 70));
        circle = new CheckCircle(context);
        LayoutParams cp = new LayoutParams(Ui.dp(context, 38), Ui.dp(context, 38));
        cp.rightMargin = Ui.dp(context, 13);
        addView(circle, cp);
        LinearLayout labels = Ui.column(context);
        // Zero width with weight 1 lets the labels take all the space left between the 38 dp
        // circle and the status pill.
        labels.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        title = Ui.text(context, name, 15f, Ui.TEXT);
        title.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        labels.addView(title);
        TextView description = Ui.text(context, desc, 11.5f, Ui.TEXT_FAINT);
        description.setPadding(0, Ui.dp(context, 4), 0, 0);
        labels.addView(description);
        addView(labels);
        status = Ui.text(context, "点击完成", 10.5f, Ui.TEXT_FAINT);
        status.setGravity(Gravity.CENTER);
        status.setPadding(Ui.dp(context, 9), Ui.dp(context, 5), Ui.dp(context, 9), Ui.dp(context, 5));
        status.setBackground(Ui.rounded(0x112B2F52, 10f, context));
        addView(status);
        setOnClickListener(v -> {
            // A done row ignores further clicks, so onDone fires once for each change to done;
            // only a call to setDone(false, …) makes the row clickable again.
            if (done) return;
            setDone(true, true);
            if (listener != null) listener.onDone(this);
        });
    }

    public void setListener(Listener listener) { this.listener = listener; }
    public boolean isDone() { return done; }
    public void setDone(boolean value, boolean animate) {
        done = value;
        circle.setChecked(value, animate);
        title.setTextColor(value ? Ui.TEXT_DIM : Ui.TEXT);
        // Toggles only the strike-through bit, keeping any other paint flags the TextView already
        // has.
        title.setPaintFlags(value ? title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG : title.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        status.setText(value ? "已完成" : "点击完成");
        status.setTextColor(value ? Ui.SUCCESS : Ui.TEXT_FAINT);
        status.setBackground(Ui.rounded(value ? 0x1F9DC8AE : 0x112B2F52, 10f, getContext()));
        // Haptics fire only for an animated check, using CONFIRM on API 30 and later and
        // VIRTUAL_KEY before that; unchecking or a non-animated restore stays silent.
        if (value && animate && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) performHapticFeedback(HapticFeedbackConstants.CONFIRM);
        else if (value && animate) performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    /**
     * A disabled view does not run its click listener, so a locked row cannot be completed; the
     * lowered alpha shows that state.
     */
    public void setLocked(boolean locked) {
        setEnabled(!locked);
        setAlpha(locked ? .55f : 1f);
    }

    private static class CheckCircle extends View {
        private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint check = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final RectF oval = new RectF();
        private boolean checked;
        /**
         * 0 when unchecked and 1 when checked, holding values in between only while an animation
         * runs.
         */
        private float progress;
        private ValueAnimator animator;
        CheckCircle(Context context) {
            super(context);
            ring.setStyle(Paint.Style.STROKE);
            ring.setStrokeWidth(Ui.dp(context, 1.2f));
            ring.setColor(0x667F789E);
            check.setStyle(Paint.Style.STROKE);
            check.setStrokeWidth(Ui.dp(context, 2.1f));
            check.setStrokeCap(Paint.Cap.ROUND);
            check.setStrokeJoin(Paint.Join.ROUND);
            check.setColor(Ui.SUCCESS);
        }
        /**
         * checked changes at once, while progress animates over 280 ms from its current value. A
         * reversal mid-animation therefore continues from where it is, and the earlier animator is
         * cancelled.
         */
        void setChecked(boolean value, boolean animate) {
            checked = value;
            if (animator != null) animator.cancel();
            if (animate) {
                ValueAnimator a = animator = ValueAnimator.ofFloat(progress, value ? 1f : 0f);
                a.setDuration(280);
                a.addUpdateListener(anim -> { progress = (float) anim.getAnimatedValue(); invalidate(); });
                a.start();
            } else { progress = value ? 1f : 0f; invalidate(); }
        }
        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            float p = Ui.dp(getContext(), 2f);
            oval.set(p, p, w - p, h - p);
            // Only the grey outline is drawn once the row is unchecked and progress has fallen to
            // .02 or below. While unchecking animates, checked is already false but progress is
            // still high, so the green fade-out below keeps drawing.
            if (!checked && !(progress > .02f)) { ring.setColor(0x667F789E); canvas.drawCircle(w / 2, h / 2, w / 2 - p, ring); return; }
            ring.setStyle(Paint.Style.FILL);
            // Fill and stroke alpha scale with progress; for example, progress .5 gives fill alpha
            // 17 and stroke alpha 70.
            ring.setColor(Color.argb((int) (34 * progress), 157, 200, 174));
            canvas.drawOval(oval, ring);
            // The stroke style is restored because the early-return branch draws the grey outline
            // with this same paint on later frames.
            ring.setStyle(Paint.Style.STROKE);
            ring.setStrokeWidth(Ui.dp(getContext(), 1.2f));
            ring.setColor(Color.argb((int) (140 * progress), 157, 200, 174));
            canvas.drawOval(oval, ring);
            path.reset();
            path.moveTo(w * .29f, h * .52f); path.lineTo(w * .45f, h * .67f); path.lineTo(w * .73f, h * .35f);
            // reveal the check mark from left to right as progress grows
            canvas.save();
            // The mark begins at .29 of the width, so nothing shows until progress passes .29; at
            // .45 only the down stroke is visible, and the mark is complete from .73.
            canvas.clipRect(0, 0, w * progress, h);
            canvas.drawPath(path, check);
            canvas.restore();
        }
    }
}
