/*
 * Marks an ordered ping as answered by setting its result code to 1. ForegroundService registers
 * it only while it lives, so otherwise senders see their initial code 0.
 */
package jp.co.fenbenia.stepcounterlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ServicePingBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION_SERVICE_PING
            = "jp.co.fenbenia.stepcountlib.service_is_running";
    public static final int RESULT_SERVICE_RUNNING = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Unity Broadcast receive", "receive");
        setResultCode(RESULT_SERVICE_RUNNING);
    }

}
