/*
 * Starts ForegroundService on each broadcast this receiver gets, but only while the flag file
 * tested by isEnableSensorService exists. Deleting that file through disableStepCounter therefore
 * stops these restarts.
 */
package jp.co.fenbenia.stepcounterlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class CallBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        if(!StepCounterSensorManager.isEnableSensorService(context)){
            Log.d("Unity stepcounterlib", "disabled service start");
            return;
        }
        Log.d("Unity stepcounterlib", "onReceive broadcast message:" + intent.getAction());

        Intent serviceIntent = new Intent(context, ForegroundService.class);
        // From Android O on, a start from the background must use startForegroundService, and the
        // service must then call startForeground, which onStartCommand does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }


}
