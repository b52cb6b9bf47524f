package jp.co.fenbenia.customres;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static final int notification_icon_color = 0x7f0600c5;
    }

    public static final class drawable {
        private drawable() {}

        public static final int and_small_icon = 0x7f08008d;
    }

    public static final class xml {
        private xml() {}

        public static final int filepaths = 0x7f150003;
    }
}
