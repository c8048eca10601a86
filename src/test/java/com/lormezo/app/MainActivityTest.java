/*
 * Drives the home screen under Robolectric at set local times and checks its texts, the alarms it
 * schedules, the bedtime picker dialog, the sound chips and the 15-second preview player. Each
 * test launches home through Screens, taps views by their visible text, and moves time with
 * Screens.idle to run delayed work such as countdown ticks and preview stops. The media player's
 * create listener is static, so it is cleared after every test. The fixed clock makes each
 * expected time exact, for example 22:15 and 22:20 for the default 22:30 bedtime.
 */
package com.lormezo.app;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.NumberPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void evening() { Screens.setLocalTime(20, 0); }

    @After
    public void noMedia() { ShadowMediaPlayer.setCreateListener(null); }

    @Test
    public void launcherOpensHomeWithBedtimeCardSetupSummaryAndAlarms() throws Exception {
        Activity home = Screens.launchHome();
        List<String> texts = Screens.texts(home);
        // Defaults on a fresh install: bedtime 22:30, reminder 15 minutes before, takeover 10
        // minutes before, 5 minutes of sound, and none of the 7 setup steps ready.
        assertTrue(texts.toString(), texts.containsAll(List.of("安睡吧", "今晚，慢慢睡", "距离睡前提醒", "22:30",
                "今天 22:15 提醒 · 22:20 引导", "22:15", "温柔提醒", "22:20", "弹窗引导", "助眠 5 分钟",
                "☾  22:15 提醒  ·  22:20 引导  ·  22:30 入睡", "0/7 已就绪", "睡前引导还需设置 · 0/7 已就绪")));
        // From 20:00 to 22:15 is 2 h 15 min; 02:14 is also accepted in case the countdown has
        // ticked before the text is read.
        assertTrue(texts.stream().anyMatch(t -> t.matches("02:1[45]:\\d\\d")));
        assertEquals(Screens.at(0, 22, 15), Screens.alarm(2001).triggerAtTime);
        assertEquals(Screens.at(0, 22, 20), Screens.alarm(2002).triggerAtTime);
        // Three alarms share the 22:20 takeover time, alongside the single 22:15 reminder alarm.
        assertEquals(Screens.at(0, 22, 20), Screens.alarm(2012).triggerAtTime);
        assertEquals(Screens.at(0, 22, 20), Screens.alarm(2022).triggerAtTime);

        // The notification permission is asked once, on the first run only.
        Screens.idle(900);
        // The request comes after a short delay, so 900 ms is idled first.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        Activity again = Screens.launchHome();
        Screens.idle(900);
        assertNull(shadowOf(again).getLastRequestedPermission());
    }

    @Test
    public void countdownFollowsTheEvening() throws Exception {
        // 22:17 falls between the reminder and the takeover, so the reminder time shows as past.
        Screens.setLocalTime(22, 17);
        Activity home = Screens.launchHome();
        assertTrue(Screens.texts(home).containsAll(List.of("自由时间", "之后会弹窗引导你开始睡前仪式", "今天 22:20 引导 · 提醒时间已过")));

        Screens.setLocalTime(22, 25);
        // Idling one second lets the countdown refresh pick up the new clock.
        Screens.idle(1000);
        List<String> texts = Screens.texts(home);
        assertTrue(texts.toString(), texts.containsAll(List.of("SLEEP RITUAL", "现在", "今晚的 10 分钟引导已过 · 现在开始仪式")));
        Screens.tap(home, "现在开始  →");
        Intent ritual = shadowOf(home).getNextStartedActivity();
        assertEquals(WindDownActivity.class.getName(), ritual.getComponent().getClassName());
        // The default of true makes the check fail if the extra is missing, so only an explicit
        // false passes.
        assertFalse(ritual.getBooleanExtra("preview", true));

        Screens.prefs().setBedtimeMinutes(21 * 60);
        Screens.setLocalTime(23, 30);
        Screens.idle(1000);
        // With bedtime at 21:00 and the clock at 23:30, the next bedtime falls tomorrow.
        assertTrue(Screens.texts(home).contains("明天 21:00 入睡"));
    }

    @Test
    public void bedtimePickerSavesAndReschedules() throws Exception {
        Activity home = Screens.launchHome();
        Screens.tap(home, "调整");
        Dialog picker = ShadowDialog.getLatestDialog();
        View sheet = picker.getWindow().getDecorView();
        assertTrue(Screens.texts(sheet).contains("提醒 22:15  ·  接管 22:20  ·  助眠 5 分钟"));
        // Index 0 of the first picker gives a 21:00 bedtime, as the saved value checked below
        // confirms.
        Screens.first(sheet, NumberPicker.class).setValue(0);
        Screens.tap(sheet, "就这个时间");

        assertFalse(picker.isShowing());
        assertEquals(21 * 60, Screens.prefs().bedtimeMinutes());
        // Moving bedtime to 21:00 moves the reminder and takeover to 15 and 10 minutes earlier,
        // 20:45 and 20:50.
        assertTrue(Screens.texts(home).containsAll(List.of("21:00", "20:45", "20:50", "今天 20:45 提醒 · 20:50 引导")));
        assertEquals(Screens.at(0, 20, 45), Screens.alarm(2001).triggerAtTime);
        assertEquals(Screens.at(0, 20, 50), Screens.alarm(2002).triggerAtTime);
    }

    @Test
    public void soundChipsChooseTonightsSound() throws Exception {
        Activity home = Screens.launchHome();
        Screens.tap(home, "雨声");
        assertEquals("rain", Screens.prefs().audioMode());
        assertTrue(Screens.texts(home).containsAll(List.of("窗边细雨", "已选择 · 窗边细雨  ·  5 分钟后自动停止")));

        Screens.tap(home, "每日随机");
        assertEquals(SleepPrefs.AUDIO_AUTO, Screens.prefs().audioMode());
        assertTrue(Screens.texts(home).stream().anyMatch(t -> t.startsWith("每日随机 · 今晚是《")));
    }

    @Test
    public void previewPlaysFifteenSecondsThenStops() throws Exception {
        // A duration of 300 000 ms lets the shadow player load and start; without it the player
        // fails, as the last test uses.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300_000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Players are collected in creation order, so index n is the (n+1)th preview.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Activity home = Screens.launchHome();
        Screens.tap(home, "试听 15 秒");
        assertTrue(Screens.texts(home).contains("停止试听"));
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("正在试听《"));

        Screens.idle(15_000);
        assertTrue(Screens.texts(home).contains("试听 15 秒"));
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        // Stopped by tap and started again: the first preview's stop must not cut the second one short.
        Screens.tap(home, "试听 15 秒");
        Screens.idle(5_000);
        Screens.tap(home, "停止试听");
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
        Screens.tap(home, "试听 15 秒");
        Screens.idle(12_000);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(2).getState());
        assertTrue(Screens.texts(home).contains("停止试听"));
        Screens.idle(3_000);
        assertEquals(ShadowMediaPlayer.State.END, players.get(2).getState());
        assertTrue(Screens.texts(home).contains("试听 15 秒"));
    }

    @Test
    public void previewThatCannotLoadShowsFailure() throws Exception {
        // Without media info Robolectric's player can't read the file, like a device with a broken asset.
        Activity home = Screens.launchHome();
        Screens.tap(home, "试听 15 秒");
        // A failed load shows an error toast and puts the button back to its start label.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("试听失败"));
        assertTrue(Screens.texts(home).contains("试听 15 秒"));
    }
}
