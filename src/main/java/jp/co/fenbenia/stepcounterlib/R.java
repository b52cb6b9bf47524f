package jp.co.fenbenia.stepcounterlib;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int and_small_icon = 0x7f08008d;

        private drawable() {
        }
    }
}
