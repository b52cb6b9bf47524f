package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the game engine's UnityPlayer (Unity is the host that loads this plug-in and is not
 * here). UnitySendMessage only writes each message to the log under the tag "UnitySendMessage", as
 * "target.method: message", where the example and the tests read it.
 */
public final class UnityPlayer {
    public static final String TAG = "UnitySendMessage";

    private UnityPlayer() {}

    public static void UnitySendMessage(String target, String method, String message) {
        Log.i(TAG, target + "." + method + ": " + message);
    }
}
