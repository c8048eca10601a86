/*
 * Runs WindDownActivity from its preparation checklist, through playback, to the done screen in
 * three ways: a preview run, an alarm-started run and an early stop. It also samples two drawn
 * colours. Every media source reports a 300 000 ms track, so playback ends after 5 minutes of
 * main-looper time advanced by Screens.idle. A preview run leaves tonight's mark and the reminder
 * alarm alone. A from_alarm run marks tonight done and reschedules during setup.
 */
package com.lormezo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WindDownActivityTest {
    @Before
    public void evening() {
        Screens.setLocalTime(20, 0);
        // MediaInfo(300_000, 0) gives a five-minute track with no preparation delay, which the "5
        // MINUTES" label and the 5 * 60_000 idles rely on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300_000, 0));
    }

    @Test
    public void homePreviewRunsTheRitualToTheManualLeaveAndTouchesNothing() throws Exception {
        Activity home = Screens.launchHome();
        // Launching home has already set reminder 2001, and its time is kept to show the preview
        // leaves it unchanged.
        long reminder = Screens.alarm(2001).triggerAtTime;
        Screens.tap(home, "开始今晚的睡前仪式  →");
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("preview", false));
        Activity ritual = Robolectric.buildActivity(WindDownActivity.class, intent).setup().get();
        // After 700 ms a dialog asks about letting the phone turn off its screen, and the test
        // dismisses it.
        Screens.idle(700);
        assertTrue(Screens.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("让手机自己熄屏？"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // With four steps still open, the start row only toasts the remaining steps. The four taps
        // below complete them.
        Screens.tap(ritual, "还差 4 项准备");
        assertEquals("先完成刷牙、如厕、关灯和光线设置", ShadowToast.getTextOfLatestToast());
        Screens.tap(ritual, "刷牙");
        Screens.tap(ritual, "上个厕所");
        Screens.tap(ritual, "关灯吧");
        Screens.tap(ritual, "一键调暗并调低");
        assertTrue(Screens.texts(ritual).containsAll(List.of("准备 4 / 4", "已完成  ✓  可重新调整")));
        assertEquals("都准备好了。把手机放下，点下面的按钮开始。", ShadowToast.getTextOfLatestToast());
        AudioLibrary.SleepAudio tonight = AudioLibrary.forTonight(ritual);
        Screens.tap(ritual, "换一个");
        // Switching advances to the next entry of AudioLibrary.ALL, wrapping from the last entry
        // to the first, and stores its id as the audio mode.
        AudioLibrary.SleepAudio next = AudioLibrary.ALL.get((AudioLibrary.ALL.indexOf(tonight) + 1) % AudioLibrary.ALL.size());
        assertEquals(next.id, Screens.prefs().audioMode());
        assertTrue(Screens.texts(ritual).contains("今晚播放《" + next.title + "》"));

        Screens.tap(ritual, "我放下了，开始助眠  →");
        Screens.idle(1000);
        assertTrue(Screens.texts(ritual).containsAll(List.of("NOW PLAYING · 5 MINUTES", "声音会慢慢变轻，屏幕会越来越暗")));
        // Five more minutes reach the end of the track. Without device admin the done screen
        // offers a manual lock, which finishes the activity.
        Screens.idle(5 * 60_000);
        assertTrue(Screens.texts(ritual).containsAll(List.of("晚安", "自动息屏未开启", "先完成，手动锁屏")));
        Screens.tap(ritual, "先完成，手动锁屏");
        assertTrue(ritual.isFinishing());

        assertFalse(Screens.prefs().isTonightDone());
        assertEquals(reminder, Screens.alarm(2001).triggerAtTime);
    }

    @Test
    public void realRunMarksTonightDoneAndLocksWithDeviceAdmin() {
        SleepPrefs prefs = Screens.prefs();
        prefs.resetRitualIfNeeded();
        for (String step : new String[]{"brush", "toilet", "lights", "senses"}) prefs.setStepDone(step, true);
        // Making the app's admin component active lets the done screen lock the device itself.
        shadowOf((DevicePolicyManager) Screens.app().getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(PermissionHelper.adminComponent(Screens.app()));
        Activity ritual = Robolectric.buildActivity(WindDownActivity.class,
                new Intent(Screens.app(), WindDownActivity.class).putExtra("from_alarm", true)).setup().get();

        // Setup alone, before any tap, marks tonight done and moves reminder 2001 to tomorrow's
        // 22:15.
        assertTrue(prefs.isTonightDone());
        assertEquals(Screens.at(1, 22, 15), Screens.alarm(2001).triggerAtTime);
        Screens.tap(ritual, "我放下了，开始助眠  →");
        Screens.idle(5 * 60_000 + 1000);
        assertTrue(Screens.texts(ritual).contains("晚安"));
        // Within 4 more seconds after the done screen, the keyguard reads locked and the activity
        // is finishing.
        Screens.idle(4000);
        assertTrue(((KeyguardManager) Screens.app().getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
        assertTrue(ritual.isFinishing());
    }

    @Test
    public void earlyStopEndsOnTheDoneScreen() {
        SleepPrefs prefs = Screens.prefs();
        prefs.resetRitualIfNeeded();
        for (String step : new String[]{"brush", "toilet", "lights", "senses"}) prefs.setStepDone(step, true);
        Activity ritual = Robolectric.buildActivity(WindDownActivity.class,
                new Intent(Screens.app(), WindDownActivity.class).putExtra("preview", true)).setup().get();
        Screens.tap(ritual, "我放下了，开始助眠  →");
        // At 60.5 s into the 300 s track, the confirm dialog shows 04:00 left. Its negative button
        // is the one that ends playback.
        Screens.idle(60_500);
        Screens.tap(ritual, "提前结束");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Screens.texts(confirm.getWindow().getDecorView()).contains("还剩 04:00。结束会立即停止播放。"));
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Screens.idle(100);
        assertTrue(Screens.texts(ritual).containsAll(List.of("晚安", "声音已经停下。\n把手机放下，闭上眼睛。")));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void orbGlowAndUndoneCheckOutlineKeepTheirColoursFromFrameToFrame() {
        // With the audio mode set to breathing, playback shows the BreathingOrbView that is
        // sampled below.
        Screens.prefs().setAudioMode("breathing");
        Activity ritual = Robolectric.buildActivity(WindDownActivity.class,
                new Intent(Screens.app(), WindDownActivity.class).putExtra("preview", true)).setup().get();
        CheckRow brush = Screens.first(ritual.getWindow().getDecorView(), CheckRow.class);
        Screens.tap(ritual, "刷牙");
        Screens.idle(300);
        View circle = brush.getChildAt(0);
        // The first frame is drawn in the done state. setDone(false, false) then returns the row
        // to undone, and the next frame must still show an outline that is blue above green.
        draw(circle);
        brush.setDone(false, false);
        // The outline's top edge, 2 dp in from the circle's bounds.
        int outline = draw(circle).getPixel(circle.getWidth() / 2, 2);
        assertTrue(Color.alpha(outline) > 0 && Color.blue(outline) > Color.green(outline));

        for (String step : new String[]{"刷牙", "上个厕所", "关灯吧", "一键调暗并调低"}) Screens.tap(ritual, step);
        Screens.tap(ritual, "我放下了，开始助眠  →");
        Screens.idle(1000);
        BreathingOrbView orb = Screens.first(ritual.getWindow().getDecorView(), BreathingOrbView.class);
        // The first orb frame is thrown away, so the glow is checked on a second frame, which must
        // be more than 0x30 opaque.
        draw(orb);
        // base follows the view's sizing, taking 29% of the width or 27% of the height, whichever
        // is smaller. The sample point is 0.4 base above 43% of the height.
        float base = Math.min(orb.getWidth() * .29f, orb.getHeight() * .27f);
        int glow = draw(orb).getPixel(orb.getWidth() / 2, (int) (orb.getHeight() * .43f - base * .4f));
        assertTrue(Color.alpha(glow) > 0x30);
    }

    /**
     * Renders the view at its laid-out size into an ARGB_8888 bitmap. Real pixels depend on the
     * NATIVE graphics mode that the colour test declares.
     */
    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
