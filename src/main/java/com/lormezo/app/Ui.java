/*
 * Holds the shared night palette, unit conversion and static factories that build styled views and
 * drawables in code, plus clock-string formatting. Every size argument passes through dp, or sp
 * for text, so callers work in density-independent units. The drawables stack: rounded makes the
 * filled shape, roundedStroke adds a border to it, and ripple wraps either one for press feedback;
 * card, pill and the two buttons combine them. The text factories all start from text and then
 * change spacing, typeface, padding or background. hm, hms and mmss split a count into fields and
 * pad each one through two.
 */
package com.lormezo.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * The night palette and the small view factories every screen builds with. Sizes passed in are dp
 * (sp for text) and are converted here.
 */
public final class Ui {
    /**
     * Private so the class cannot be instantiated; every member is static and holds no state.
     */
    private Ui() {}

    // Same values as res/values/colors.xml where both name a colour.
    public static final int INK = 0xFF0A0D1E;
    public static final int SURFACE_2 = 0xFF181C36;
    public static final int LINE = 0xFF2B2F52;
    public static final int TEXT = 0xFFF4EFFB;
    public static final int TEXT_DIM = 0xFFB8B1CF;
    public static final int TEXT_FAINT = 0xFF7F789E;
    /**
     * LAVENDER_DIM colours the label kicker, and AMBER fills selected pills, primary buttons and
     * the seek bar's progress and thumb.
     */
    public static final int LAVENDER = 0xFFC8BDEA;
    public static final int LAVENDER_DIM = 0xFF948AB8;
    public static final int AMBER = 0xFFEAC58F;
    public static final int AMBER_SOFT = 0xFFF3DDB9;
    public static final int SUCCESS = 0xFF9DC8AE;
    public static final int DANGER = 0xFFD8A2A2;

    /**
     * Rounds to the nearest whole pixel, for example 18 dp at density 2.75 is 49.5, which becomes
     * 50.
     */
    public static int dp(Context c, float dp) {
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    /**
     * Not rounded, and unlike dp it follows the user's font scale as well as density; the result
     * is in pixels, for APIs that take raw pixels.
     */
    public static float sp(Context c, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, c.getResources().getDisplayMetrics());
    }

    public static TextView text(Context c, CharSequence value, float sp, int color) {
        TextView t = new TextView(c);
        t.setText(value);
        // The unit is given as SP, so the sp argument is passed through here rather than converted
        // with sp().
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        return t;
    }

    /** Small letter-spaced kicker above a card's content. */
    public static TextView label(Context c, String value) {
        TextView t = text(c, value, 10.5f, LAVENDER_DIM);
        t.setLetterSpacing(0.14f);
        t.setTypeface(medium());
        return t;
    }

    /** Dim text that wraps over several lines. */
    public static TextView body(Context c, String value) {
        TextView t = text(c, value, 12.5f, TEXT_DIM);
        // Extra spacing is added in pixels from dp(3), and the multiplier 1 leaves the font's own
        // line height unchanged.
        t.setLineSpacing(dp(c, 3), 1f);
        return t;
    }

    public static TextView title(Context c, String value) {
        TextView t = text(c, value, 28, TEXT);
        t.setTypeface(light());
        return t;
    }

    public static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    public static LinearLayout column(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    /** Rounded, slightly see-through surface with a thin line, padded on every side. */
    public static LinearLayout card(Context c) {
        LinearLayout l = column(c);
        // Corners are 22 dp and the border is 1 dp in LINE.
        l.setBackground(roundedStroke(0xD914182F, LINE, 22, 1, c));
        l.setPadding(dp(c, 18), dp(c, 16), dp(c, 18), dp(c, 18));
        return l;
    }

    public static View divider(Context c) {
        View v = new View(c);
        v.setBackgroundColor(LINE);
        return v;
    }

    /** LinearLayout params: sizes above 0 are dp, -1 and -2 are match and wrap. */
    public static LinearLayout.LayoutParams lp(Context c, int width, int height) {
        // Only positive values are converted, so 0 stays 0 (a zero size, as used with weights) and
        // -1 and -2 pass through as MATCH_PARENT and WRAP_CONTENT; lp(c, -1, 48) gives full width
        // and 48 dp height.
        return new LinearLayout.LayoutParams(width > 0 ? dp(c, width) : width, height > 0 ? dp(c, height) : height);
    }

    public static GradientDrawable rounded(int color, float radius, Context c) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        // The radius is rounded to whole pixels by dp before it is set.
        d.setCornerRadius(dp(c, radius));
        return d;
    }

    public static GradientDrawable roundedStroke(int fill, int stroke, float radius, float width, Context c) {
        GradientDrawable d = rounded(fill, radius, c);
        // The width never drops below one pixel, for example 0.5 dp at density 0.75 rounds to 0
        // and becomes 1.
        d.setStroke(Math.max(1, dp(c, width)), stroke);
        return d;
    }

    public static GradientDrawable gradient(int top, int bottom, float radius, Context c) {
        // A vertical two-stop gradient from the top colour to the bottom colour, with corners
        // rounded like rounded().
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{top, bottom});
        d.setCornerRadius(dp(c, radius));
        return d;
    }

    /** A soft light ripple over the given background. */
    public static Drawable ripple(Context c, Drawable content) {
        // With no mask layer, the ripple is clipped to the content drawable, so it follows its
        // rounded corners.
        return new RippleDrawable(ColorStateList.valueOf(0x33F4EFFB), content, null);
    }

    /** Chip: filled amber with dark text when selected, outlined with dim text when not. */
    public static TextView pill(Context c, String value, boolean selected) {
        // Colour, typeface and background are chosen once here; calling setSelected later does not
        // restyle the chip, so a selection change needs a newly built pill.
        TextView t = text(c, value, 12, selected ? INK : TEXT_DIM);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(c, 14), dp(c, 8), dp(c, 14), dp(c, 8));
        t.setTypeface(selected ? medium() : Typeface.DEFAULT);
        t.setBackground(ripple(c, selected ? rounded(AMBER, 16, c) : roundedStroke(0x33202443, LINE, 16, 1, c)));
        t.setSelected(selected);
        t.setClickable(true);
        return t;
    }

    public static TextView primaryButton(Context c, String value) {
        // Dark INK text on an amber fill, the strongest button style, whereas ghostButton uses
        // amber text on an outlined background.
        TextView t = text(c, value, 14, INK);
        t.setGravity(Gravity.CENTER);
        t.setTypeface(medium());
        t.setPadding(dp(c, 16), dp(c, 14), dp(c, 16), dp(c, 14));
        t.setBackground(ripple(c, rounded(AMBER, 18, c)));
        t.setClickable(true);
        return t;
    }

    public static TextView ghostButton(Context c, String value) {
        TextView t = text(c, value, 13, AMBER_SOFT);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12));
        t.setBackground(ripple(c, roundedStroke(0x14EAC58F, 0x66EAC58F, 18, 1, c)));
        t.setClickable(true);
        return t;
    }

    /**
     * Looks up the system font family by name on every call.
     */
    public static Typeface light() { return Typeface.create("sans-serif-light", Typeface.NORMAL); }

    public static Typeface medium() { return Typeface.create("sans-serif-medium", Typeface.NORMAL); }

    /** Minutes after midnight as HH:mm, for example 1350 as 22:30. */
    public static String hm(int minutes) { return two(minutes / 60 % 24) + ":" + two(minutes % 60); }

    /**
     * Hours are not wrapped at 24, for example 90061 seconds gives 25:01:01.
     */
    public static String hms(long seconds) {
        return two((int) (seconds / 3600)) + ":" + two((int) (seconds / 60 % 60)) + ":" + two((int) (seconds % 60));
    }

    /**
     * Minutes are not wrapped at 60, for example 3725 seconds gives 62:05.
     */
    public static String mmss(long seconds) { return two((int) (seconds / 60)) + ":" + two((int) (seconds % 60)); }

    /**
     * Adds a leading zero only to values below 10; 10 and above are returned unchanged.
     */
    public static String two(int value) { return value < 10 ? "0" + value : String.valueOf(value); }

    /** Light, readable numbers on the picker's dark sheet. */
    public static void styleNumberPicker(NumberPicker picker) {
        // NumberPicker's own text colour and size setters exist from API 29, and setTextSize takes
        // pixels, so the size goes through sp().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            picker.setTextColor(TEXT);
            picker.setTextSize(sp(picker.getContext(), 24));
        }
        // On every version, the EditText the picker holds as a child is also recoloured, and on
        // older versions this is the only change made.
        for (int i = 0; i < picker.getChildCount(); i++) {
            View child = picker.getChildAt(i);
            if (child instanceof EditText) ((EditText) child).setTextColor(TEXT);
        }
    }

    public static void styleSeekBar(SeekBar seekBar) {
        seekBar.setProgressTintList(ColorStateList.valueOf(AMBER));
        seekBar.setThumbTintList(ColorStateList.valueOf(AMBER));
        seekBar.setProgressBackgroundTintList(ColorStateList.valueOf(0x443B3F62));
    }

    /** Only dims the view; it stays clickable, so its click handler can still explain why. */
    public static void setEnabledAlpha(View view, boolean enabled) { view.setAlpha(enabled ? 1f : 0.45f); }
}
