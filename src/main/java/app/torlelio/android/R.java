package app.torlelio.android;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 0x7f010000;
        public static final int ic_launcher_bg = 0x7f010001;
        public static final int ic_launcher_fg = 0x7f010002;
        public static final int ic_stat = 0x7f010003;
    }
}
