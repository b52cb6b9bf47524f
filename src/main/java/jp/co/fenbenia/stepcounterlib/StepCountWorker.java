/*
 * Periodic WorkManager job that checks whether ForegroundService is alive and restarts it if not.
 * doWork sends the ping as an ordered broadcast with initial code 0 and returns success at once.
 * The static receiver gets the result later.
 */
package jp.co.fenbenia.stepcounterlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class StepCountWorker extends Worker {
    private static final BroadcastReceiver mServicePingBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int code = getResultCode();
            Log.d("Unity worker", "receive code:" + code);
            // Code 1 means ServicePingBroadcastReceiver answered. Anything else goes to
            // StepCounterBridge.startService, which pings once more before starting the service.
            if (code != ServicePingBroadcastReceiver.RESULT_SERVICE_RUNNING) {
                StepCounterBridge.startService(context);
            }
        }
    };

    public StepCountWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public Result doWork() {
        Log.d("Unity MyLib", "worker Task");
        Context context = getApplicationContext();

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ServicePingBroadcastReceiver.ACTION_SERVICE_PING);
        context.sendOrderedBroadcast(
                broadcastIntent,
                null,
                mServicePingBroadcastReceiver,
                null,
                0,
                null,
                null
        );

        return Result.success();
    }
}
