package com.mivolia.player;

public final class R {

    private R() {}

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0a0000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_notif = 0x7f040006;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }
}
