package jp.co.fenbenia.healthconnectunitybridge;

public final class R {
    private R() {}
}
