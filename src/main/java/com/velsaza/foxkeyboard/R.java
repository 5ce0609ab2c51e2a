package com.velsaza.foxkeyboard;

public final class R {
    public static final class drawable {
        public static final int ic_back = 0x7f010000;
        public static final int ic_chat = 0x7f010001;
        public static final int ic_clip = 0x7f010002;
        public static final int ic_clock = 0x7f010003;
        public static final int ic_emoji = 0x7f010004;
        public static final int ic_gear = 0x7f010005;
        public static final int ic_home = 0x7f010006;
        public static final int ic_info = 0x7f010007;
        public static final int ic_kb = 0x7f010008;
        public static final int ic_lock = 0x7f010009;
        public static final int ic_photo = 0x7f01000a;
        public static final int ic_sound = 0x7f01000b;
        public static final int ic_swap = 0x7f01000c;
        public static final int ic_tg = 0x7f01000d;
        public static final int ic_vib = 0x7f01000e;
        public static final int ic_wa = 0x7f01000f;
    }
    public static final class mipmap {
        public static final int ic_bg = 0x7f020000;
        public static final int ic_fg = 0x7f020001;
        public static final int ic_launcher = 0x7f020002;
    }
    public static final class xml { public static final int method = 0x7f030000; }
}
