/*
 * Checks SleepPrefs' daily state rules and AlarmScheduler's next-cycle arithmetic under a wall
 * clock set by Screens.setLocalTime. Each test reads through SleepPrefs but edits the raw
 * "lormezo_prefs" store directly to plant an old date or a future stamp. The expected times show a
 * 22:30 bedtime, a 22:15 reminder and a 22:20 takeover.
 */
package com.lormezo.app;

import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules under the jobs: SleepPrefs' daily state and AlarmScheduler's next cycle. */
@RunWith(RobolectricTestRunner.class)
public class SchedulingRulesTest {
    private SleepPrefs prefs;
    /**
     * Raw view of the same preferences file, used to write back-dated dates and future timestamps
     * that the public setters would not write.
     */
    private SharedPreferences stored;

    @Before
    public void evening() {
        Screens.setLocalTime(20, 0);
        prefs = Screens.prefs();
        stored = Screens.app().getSharedPreferences("lormezo_prefs", 0);
    }

    @Test
    public void stepsResetOnANewDayWhileTonightsDoneMarkStays() {
        // The first reset stamps today's ritual_date, so a second reset on the same day keeps the
        // step.
        prefs.resetRitualIfNeeded();
        prefs.setStepDone("brush", true);
        prefs.markTonightDone();
        prefs.resetRitualIfNeeded();
        assertTrue(prefs.stepDone("brush"));

        // Back-dating ritual_date makes the next reset see a new day: the steps clear, but the
        // done mark is kept under its own keys and survives.
        stored.edit().putString("ritual_date", LocalDate.now().minusDays(1).toString()).apply();
        prefs.resetRitualIfNeeded();
        assertFalse(prefs.stepDone("brush"));
        assertTrue(prefs.isTonightDone());
    }

    @Test
    public void doneMarkCountsOnItsDateAndDropsWhenTheClockGoesBack() {
        prefs.markTonightDone();
        stored.edit().putString("tonight_done_date", LocalDate.now().minusDays(1).toString()).apply();
        assertFalse(prefs.isTonightDone());

        prefs.markTonightDone();
        // A done stamp 4 minutes ahead of now still counts, but one 6 minutes ahead does not, and
        // that failed read also removes tonight_done_date.
        stored.edit().putLong("tonight_done_at", System.currentTimeMillis() + 4 * 60_000L).apply();
        assertTrue(prefs.isTonightDone());
        stored.edit().putLong("tonight_done_at", System.currentTimeMillis() + 6 * 60_000L).apply();
        assertFalse(prefs.isTonightDone());
        assertFalse(stored.contains("tonight_done_date"));
    }

    @Test
    public void alarmStampMoreThanFiveMinutesAheadReadsAsZero() {
        long soon = System.currentTimeMillis() + 4 * 60_000L;
        stored.edit().putLong("last_alarm_takeover", soon).putLong("last_alarm_reminder", soon + 2 * 60_000L).apply();
        assertEquals(soon, prefs.lastAlarm("takeover"));
        // The reminder stamp is 6 minutes ahead, so it reads as 0, while the takeover stamp 4
        // minutes ahead comes back as stored.
        assertEquals(0L, prefs.lastAlarm("reminder"));
    }

    @Test
    public void bedtimeClampsToTheWindow() {
        // 1400 minutes (23:20) lies above the window and 1200 (20:00) lies below it, so each reads
        // back as the nearest bound.
        prefs.setBedtimeMinutes(1400);
        assertEquals(SleepPrefs.MAX_BEDTIME, prefs.bedtimeMinutes());
        prefs.setBedtimeMinutes(1200);
        assertEquals(SleepPrefs.MIN_BEDTIME, prefs.bedtimeMinutes());
    }

    @Test
    public void nextCycleRollsToTomorrowAtTheTakeoverLeadWhenTheWindowOpensOrOnceTonightIsDone() {
        // At 22:18 the 22:20 takeover is still ahead, so the cycle is tonight's 22:30. From 22:20
        // it rolls to tomorrow, and at 20:00 it also rolls once tonight is marked done.
        Screens.setLocalTime(22, 18);
        assertEquals(Screens.at(0, 22, 30), AlarmScheduler.bedtimeForNextCycle(Screens.app()));
        assertFalse(AlarmScheduler.inTakeoverWindow(Screens.app()));
        Screens.setLocalTime(22, 20);
        assertEquals(Screens.at(1, 22, 30), AlarmScheduler.bedtimeForNextCycle(Screens.app()));
        assertTrue(AlarmScheduler.inTakeoverWindow(Screens.app()));
        Screens.setLocalTime(20, 0);
        prefs.markTonightDone();
        assertEquals(Screens.at(1, 22, 30), AlarmScheduler.bedtimeForNextCycle(Screens.app()));
        assertEquals("明天 22:15 提醒 · 22:20 引导", AlarmScheduler.nextScheduleLabel(Screens.app()));
    }

    @Test
    public void scheduleAllSetsFourAlarmsAndNoneWhenRemindersAreOff() {
        // At 20:00 this sets reminder 2001 for 22:15 and takeovers 2002, 2012 and 2022 for 22:20.
        // With reminders off the count drops to zero, so the earlier alarms are cancelled.
        AlarmScheduler.scheduleAll(Screens.app());
        assertEquals(4, Screens.alarms().getScheduledAlarms().size());
        assertEquals(Screens.at(0, 22, 15), Screens.alarm(2001).triggerAtTime);
        for (int code : new int[]{2002, 2012, 2022}) assertEquals(Screens.at(0, 22, 20), Screens.alarm(code).triggerAtTime);

        prefs.setReminderEnabled(false);
        AlarmScheduler.scheduleAll(Screens.app());
        assertEquals(0, Screens.alarms().getScheduledAlarms().size());
    }

    @Test
    public void betweenReminderAndTakeoverOnlyTheTakeoverIsScheduled() {
        // 22:17 falls after the 22:15 reminder but before the takeover, so only the three takeover
        // alarms are set.
        Screens.setLocalTime(22, 17);
        AlarmScheduler.scheduleAll(Screens.app());
        assertEquals(3, Screens.alarms().getScheduledAlarms().size());
        assertEquals("今天 22:20 引导 · 提醒时间已过", AlarmScheduler.nextScheduleLabel(Screens.app()));
    }
}
