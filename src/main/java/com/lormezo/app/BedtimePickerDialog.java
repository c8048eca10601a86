/*
 * A bottom-sheet dialog for choosing a bedtime from 25 values spaced 5 minutes apart, starting at
 * SleepPrefs.MIN_BEDTIME. The constructor turns the stored bedtime into a picker index. onCreate
 * builds the sheet and a live summary of the reminder and takeover times. Saving writes the chosen
 * minutes to SleepPrefs and passes the stored value back to the listener. show() styles the picker
 * only after the dialog is shown, because the view tree does not exist before then.
 */
package com.lormezo.app;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

/** Bottom-sheet picker for a bedtime between 21:00 and 23:00 in 5-minute steps. */
public class BedtimePickerDialog extends Dialog {
    public interface Listener { void onPicked(int minutes); }

    private final SleepPrefs prefs;
    private final Listener listener;
    /**
     * There are 25 labels, index i showing MIN_BEDTIME + i * 5, which covers two hours.
     */
    private final String[] values = new String[25];
    private NumberPicker picker;
    private TextView summary;
    /**
     * Picker index, not minutes. It is turned back into minutes as MIN_BEDTIME + selected * 5.
     */
    private int selected;

    public BedtimePickerDialog(Context context, SleepPrefs prefs, Listener listener) {
        super(context);
        this.prefs = prefs;
        this.listener = listener;
        for (int i = 0; i < values.length; i++) values[i] = Ui.hm(SleepPrefs.MIN_BEDTIME + i * 5);
        // The stored bedtime is turned into an index and clamped to 0..24. For example, an offset
        // of 93 minutes gives 18 by integer division, which rounds down to the 5-minute step, and
        // an offset of -7 gives -1, which is clamped to 0.
        selected = Math.max(0, Math.min(values.length - 1, (prefs.bedtimeMinutes() - SleepPrefs.MIN_BEDTIME) / 5));
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before setContentView, so this step comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = 0.62f;
            // Anchor the sheet to the bottom edge of the screen.
            params.gravity = Gravity.BOTTOM;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }

        Context c = getContext();
        LinearLayout root = Ui.column(c);
        GradientDrawable sheet = new GradientDrawable();
        sheet.setColor(0xFF14182F);
        // Only the top corners are rounded.
        sheet.setCornerRadii(new float[]{Ui.dp(c,28),Ui.dp(c,28),Ui.dp(c,28),Ui.dp(c,28),0,0,0,0});
        root.setBackground(sheet);
        root.setPadding(Ui.dp(c,24), Ui.dp(c,22), Ui.dp(c,24), Ui.dp(c,24));

        root.addView(Ui.label(c, "SLEEP TIME · 21:00–23:00"));
        TextView title = Ui.title(c, "今晚几点睡？");
        title.setPadding(0, Ui.dp(c,10), 0, 0);
        root.addView(title);
        TextView hint = Ui.body(c, "不用太精确。给身体一个固定的入睡信号，比追求完美时间更重要。");
        hint.setPadding(0, Ui.dp(c,8), 0, Ui.dp(c,10));
        root.addView(hint);

        picker = new NumberPicker(c);
        picker.setMinValue(0);
        picker.setMaxValue(values.length - 1);
        picker.setDisplayedValues(values);
        picker.setValue(selected);
        picker.setWrapSelectorWheel(false);
        // This stops the picker's inner text field from taking focus, so the keyboard does not
        // open and values cannot be typed.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // The picker fills the width and is 190 dp tall.
        picker.setLayoutParams(new LinearLayout.LayoutParams(-1, Ui.dp(c,190)));
        root.addView(picker);

        summary = Ui.text(c, "", 13, Ui.AMBER_SOFT);
        summary.setGravity(Gravity.CENTER);
        summary.setPadding(0, Ui.dp(c,4), 0, Ui.dp(c,16));
        root.addView(summary);

        LinearLayout actions = Ui.row(c);
        TextView cancel = Ui.ghostButton(c, "取消");
        // With weights 1 and 1.6, the save button takes the larger share of the row.
        cancel.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
        cancel.setOnClickListener(v -> dismiss());
        TextView save = Ui.primaryButton(c, "就这个时间");
        LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(0, -2, 1.6f);
        saveParams.leftMargin = Ui.dp(c,10);
        save.setLayoutParams(saveParams);
        save.setOnClickListener(v -> {
            selected = picker.getValue();
            prefs.setBedtimeMinutes(SleepPrefs.MIN_BEDTIME + selected * 5);
            // The listener receives the value read back from prefs, not the computed minutes, so
            // it sees whatever was actually stored.
            if (listener != null) listener.onPicked(prefs.bedtimeMinutes());
            dismiss();
        });
        actions.addView(cancel);
        actions.addView(save);
        root.addView(actions);

        setContentView(root);
        // The listener is attached after the picker has been given its initial value. The direct
        // call below fills in the summary for that first value.
        picker.setOnValueChangedListener((p, oldVal, newVal) -> updateSummary());
        updateSummary();
    }

    /**
     * The offsets of 15 and 10 minutes match AlarmScheduler's REMINDER_LEAD_MS and
     * TAKEOVER_LEAD_MS. Example: for index 18, bed is MIN_BEDTIME + 90, so the reminder shows 75
     * minutes and the takeover 80 minutes after MIN_BEDTIME.
     */
    private void updateSummary() {
        int bed = SleepPrefs.MIN_BEDTIME + picker.getValue() * 5;
        // Reminder at bed-15, takeover at bed-10.
        summary.setText("提醒 " + Ui.hm(bed - 15) + "  ·  接管 " + Ui.hm(bed - 10)
                + "  ·  助眠 5 分钟");
    }

    /**
     * On the first show, super.show() runs onCreate, which creates picker. Styling it before that
     * call would therefore touch a null field.
     */
    @Override public void show() {
        super.show();
        Ui.styleNumberPicker(picker);
        // Keep the bottom-sheet geometry chosen in onCreate.
        Window window = getWindow();
        if (window != null) window.setLayout(-1, -2);
    }
}
