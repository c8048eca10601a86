package com.lormezo.app;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f050000;
        public static int channel_ritual = 0x7f050003;
        public static int channel_ritual_desc = 0x7f050004;
        public static int channel_reminder = 0x7f050001;
        public static int channel_reminder_desc = 0x7f050002;
        public static int device_admin_desc = 0x7f050005;

        private string() {}
    }

    public static final class drawable {
        public static int ic_notification = 0x7f020001;
        public static int ic_launcher_foreground = 0x7f020000;

        private drawable() {}
    }

    public static final class raw {
        public static int chime = 0x7f040000;

        private raw() {}
    }

    public static final class xml {
        public static int device_admin = 0x7f070000;

        private xml() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;
        public static int ic_launcher_round = 0x7f030001;

        private mipmap() {}
    }

    public static final class style {
        public static int Theme_LormeZo = 0x7f060004;
        public static int Theme_LormeZo_Reminder = 0x7f060005;
        public static int Animation_LormeZo = 0x7f060000;
        public static int TextTitle = 0x7f060003;
        public static int TextLabel = 0x7f060002;
        public static int TextBody = 0x7f060001;

        private style() {}
    }

    public static final class color {
        public static int ink = 0x7f010002;
        public static int ink_2 = 0x7f010003;
        public static int surface = 0x7f010008;
        public static int surface_2 = 0x7f010009;
        public static int line = 0x7f010006;
        public static int text = 0x7f01000a;
        public static int text_dim = 0x7f01000b;
        public static int text_faint = 0x7f01000c;
        public static int lavender = 0x7f010004;
        public static int lavender_dim = 0x7f010005;
        public static int amber = 0x7f010000;
        public static int amber_soft = 0x7f010001;
        public static int success = 0x7f010007;
        public static int transparent = 0x7f01000d;

        private color() {}
    }
}
