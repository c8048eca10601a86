/*
 * Holds a fixed catalogue of sleep audio tracks and chooses tonight's track. The choice is either
 * the one the user picked, stored in SleepPrefs as a track id, or, in auto mode, a track that
 * changes with the day of the year. Unknown ids fall back to the first entry, so a lookup always
 * returns a track.
 */
package com.lormezo.app;

import android.content.Context;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AudioLibrary {
    private AudioLibrary() {}

    /**
     * One immutable catalogue entry. asset is a relative path to the audio file, and accent is an
     * ARGB colour int.
     */
    public static final class SleepAudio {
        public final String id;
        public final String title;
        public final String shortTitle;
        public final String subtitle;
        public final String asset;
        public final String tag;
        public final int accent;

        SleepAudio(String id, String title, String shortTitle, String subtitle,
                   String asset, String tag, int accent) {
            this.id = id; this.title = title; this.shortTitle = shortTitle; this.subtitle = subtitle;
            this.asset = asset; this.tag = tag; this.accent = accent;
        }
    }

    /**
     * The order matters, because byId falls back to index 0 and the daily rotation indexes this
     * list.
     */
    public static final List<SleepAudio> ALL = new ArrayList<>(Arrays.asList(
            new SleepAudio("breathing", "4-7-8 呼吸引导", "478 呼吸", "跟着声音，把呼吸放慢", "audio/breathing_478.mp3", "呼吸", 0xFF9DC8AE),
            new SleepAudio("lullaby", "月光摇篮曲", "摇篮曲", "音乐盒 · 温柔地哄睡", "audio/lullaby.mp3", "安眠曲", 0xFFEAC58F),
            new SleepAudio("light", "云端慢钢琴", "轻音乐", "无歌词 · 慢慢沉下来", "audio/light_music.mp3", "轻音乐", 0xFFC8BDEA),
            new SleepAudio("story", "月亮邮差", "睡前故事", "原创故事 · 送给睡不着的你", "audio/bedtime_story.mp3", "故事", 0xFFE7B9A8),
            new SleepAudio("rain", "窗边细雨", "雨声", "雨声与远雷 · 白噪音", "audio/rain.mp3", "雨声", 0xFF9CB8D8),
            new SleepAudio("navy", "海军快速入睡法", "海军入睡法", "身体扫描 · 深度放松", "audio/navy_sleep.mp3", "放松", 0xFFB7CBA8),
            new SleepAudio("brow", "眉心对焦放松", "眉心对焦", "注意力训练 · 轻柔引导", "audio/brow_focus.mp3", "冥想", 0xFFD3B8DD)
    ));

    public static SleepAudio byId(String id) {
        for (SleepAudio audio : ALL) if (audio.id.equals(id)) return audio;
        // A null or unknown id also ends here, because audio.id.equals(null) is false.
        return ALL.get(0); // Falls back to the first entry.
    }

    /** One audio per calendar day when auto mode is selected. */
    public static SleepAudio forTonight(Context context) {
        String mode = new SleepPrefs(context).audioMode();
        if (SleepPrefs.AUDIO_AUTO.equals(mode)) {
            // Rotates through the list by day of year.
            int index = LocalDate.now().getDayOfYear() * 5 + 2;
            return ALL.get(Math.floorMod(index, ALL.size()));
        }
        return byId(mode);
    }

    /**
     * In auto mode the label names the track chosen for today. Otherwise it names the stored
     * selection, or the first track if the stored id is unknown.
     */
    public static String selectionLabel(Context context) {
        SleepPrefs prefs = new SleepPrefs(context);
        if (SleepPrefs.AUDIO_AUTO.equals(prefs.audioMode())) {
            return "每日随机 · 今晚是《" + forTonight(context).title + "》";
        }
        return "已选择 · " + byId(prefs.audioMode()).title;
    }
}
