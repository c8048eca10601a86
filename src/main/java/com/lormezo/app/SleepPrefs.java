/*
 * Stores the bedtime, feature switches and nightly ritual progress in one private
 * SharedPreferences file, opened through the application context. Ritual data is tied to the date
 * string from today(). resetRitualIfNeeded clears the step checklist when that date changes, and
 * markTonightDone and isTonightDone track whether tonight's routine finished. A stored timestamp
 * more than five minutes in the future is discarded when read, so a clock set backwards cannot
 * leave stale state in place. Every write uses apply, which updates the in-memory values at once
 * and writes to disk in the background.
 */
package com.lormezo.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.LocalDate;

/** Small typed wrapper over the app's preferences file. */
public final class SleepPrefs {
    /**
     * Times are minutes since midnight: the default is 1350 (22:30), and the range is 1260 (21:00)
     * to 1380 (23:00).
     */
    public static final int DEFAULT_BEDTIME = 22 * 60 + 30;
    public static final int MIN_BEDTIME = 21 * 60;
    public static final int MAX_BEDTIME = 23 * 60;
    public static final String AUDIO_AUTO = "auto";

    private static final String FILE = "lormezo_prefs";
    private static final String KEY_BEDTIME = "bedtime_minutes";
    private static final String KEY_AUDIO_MODE = "audio_mode";
    private static final String KEY_AUTO_SCREEN_OFF = "auto_screen_off";
    private static final String KEY_REMINDER = "reminder_enabled";
    private static final String KEY_FIRST_RUN = "first_run_done";
    private static final String KEY_AUTO_OFF_ASKED = "auto_off_asked";

    private final SharedPreferences sp;
    /**
     * Using the application context keeps this wrapper from holding on to an activity.
     */
    public SleepPrefs(Context c) { sp = c.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE); }

    public int bedtimeMinutes() { return sp.getInt(KEY_BEDTIME, DEFAULT_BEDTIME); }
    /**
     * Clamps into the allowed range; for example, 1400 is stored as 1380 and 1200 as 1260. The
     * getter returns stored values unchanged.
     */
    public void setBedtimeMinutes(int minutes) { sp.edit().putInt(KEY_BEDTIME, Math.max(MIN_BEDTIME, Math.min(MAX_BEDTIME, minutes))).apply(); }
    public String audioMode() { return sp.getString(KEY_AUDIO_MODE, AUDIO_AUTO); }
    public void setAudioMode(String mode) { sp.edit().putString(KEY_AUDIO_MODE, mode).apply(); }
    public boolean autoScreenOff() { return sp.getBoolean(KEY_AUTO_SCREEN_OFF, true); }
    public void setAutoScreenOff(boolean enabled) { sp.edit().putBoolean(KEY_AUTO_SCREEN_OFF, enabled).apply(); }
    public boolean autostartConfirmed() { return sp.getBoolean("autostart_confirmed", false); }
    public void setAutostartConfirmed(boolean confirmed) { sp.edit().putBoolean("autostart_confirmed", confirmed).apply(); }
    public boolean reminderEnabled() { return sp.getBoolean(KEY_REMINDER, true); }
    public void setReminderEnabled(boolean enabled) { sp.edit().putBoolean(KEY_REMINDER, enabled).apply(); }
    public boolean firstRunDone() { return sp.getBoolean(KEY_FIRST_RUN, false); }
    public void setFirstRunDone() { sp.edit().putBoolean(KEY_FIRST_RUN, true).apply(); }
    public boolean autoOffAsked() { return sp.getBoolean(KEY_AUTO_OFF_ASKED, false); }
    public void setAutoOffAsked() { sp.edit().putBoolean(KEY_AUTO_OFF_ASKED, true).apply(); }

    // ── Daily ritual (one date the preparation state belongs to) ──
    private static final String KEY_RITUAL_DATE = "ritual_date";
    private static final String KEY_TONIGHT_DONE = "tonight_done_date";
    private static final String KEY_TONIGHT_DONE_AT = "tonight_done_at";
    private static final String KEY_LAST_ALARM_PREFIX = "last_alarm_";
    private static final String KEY_STEP_PREFIX = "step_";

    /**
     * An ISO yyyy-MM-dd string in the device's default time zone, compared as plain text by the
     * date checks below.
     */
    public String today() { return LocalDate.now().toString(); }

    /** Lazily moves the whole preparation checklist and phone acknowledgement to a new date. */
    public void resetRitualIfNeeded() {
        String stored = sp.getString(KEY_RITUAL_DATE, "");
        // A missing date, like any date other than today, triggers the reset, so the first call of
        // each day clears all five steps.
        if (!today().equals(stored)) {
            sp.edit()
                .putString(KEY_RITUAL_DATE, today())
                .putBoolean(KEY_STEP_PREFIX + "brush", false)
                .putBoolean(KEY_STEP_PREFIX + "toilet", false)
                .putBoolean(KEY_STEP_PREFIX + "lights", false)
                .putBoolean(KEY_STEP_PREFIX + "senses", false)
                .putBoolean(KEY_STEP_PREFIX + "phone", false)
                .apply();
        }
    }

    public void markTonightDone() {
        sp.edit().putString(KEY_TONIGHT_DONE, today()).putLong(KEY_TONIGHT_DONE_AT, System.currentTimeMillis()).apply();
    }

    public boolean isTonightDone() {
        if (!today().equals(sp.getString(KEY_TONIGHT_DONE, ""))) return false;
        long doneAt = sp.getLong(KEY_TONIGHT_DONE_AT, 0);
        // A doneAt of 0 means no time was stored, and the check is skipped. Example: if the
        // routine was done at 23:00 and the clock is set back to 22:50, that is ten minutes
        // earlier, beyond the five-minute allowance, so the flag is cleared. At 22:57 it still
        // counts as done.
        if (doneAt > 0 && System.currentTimeMillis() < doneAt - 5 * 60_000L) {
            clearTonightDone();
            return false;
        }
        return true;
    }
    public void clearTonightDone() { sp.edit().remove(KEY_TONIGHT_DONE).remove(KEY_TONIGHT_DONE_AT).apply(); }

    public void recordAlarm(String key) {
        sp.edit().putLong(KEY_LAST_ALARM_PREFIX + key, System.currentTimeMillis()).apply();
    }

    /** Drops a stored timestamp that lies more than five minutes in the future. */
    public long lastAlarm(String key) {
        long stored = sp.getLong(KEY_LAST_ALARM_PREFIX + key, 0);
        // Same five-minute allowance as isTonightDone. A return of 0 means either never recorded
        // or just discarded.
        if (stored > System.currentTimeMillis() + 5 * 60_000L) {
            sp.edit().remove(KEY_LAST_ALARM_PREFIX + key).apply();
            return 0;
        }
        return stored;
    }

    public boolean stepDone(String key) { return sp.getBoolean(KEY_STEP_PREFIX + key, false); }
    public void setStepDone(String key, boolean done) {
        sp.edit().putBoolean(KEY_STEP_PREFIX + key, done).apply();
    }

    public boolean allPrepareDone() {
        // The phone step is left out, so only the four preparation steps decide completion.
        return stepDone("brush") && stepDone("toilet") && stepDone("lights") && stepDone("senses");
    }

    public void resetRitual() {
        // Unlike resetRitualIfNeeded, this runs whatever the stored date is and also clears the
        // tonight-done record.
        sp.edit().remove(KEY_TONIGHT_DONE).remove(KEY_TONIGHT_DONE_AT).putString(KEY_RITUAL_DATE, today())
            .putBoolean(KEY_STEP_PREFIX + "brush", false)
            .putBoolean(KEY_STEP_PREFIX + "toilet", false)
            .putBoolean(KEY_STEP_PREFIX + "lights", false)
            .putBoolean(KEY_STEP_PREFIX + "senses", false)
            .putBoolean(KEY_STEP_PREFIX + "phone", false).apply();
    }
}
