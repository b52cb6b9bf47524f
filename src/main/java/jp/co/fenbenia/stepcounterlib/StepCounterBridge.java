/*
 * Static entry points around the step counter. getStep and getLastStep each build a fresh
 * StepCounter from the shared data file, so they return what the service last saved, adjusted to
 * today. The enable methods only create, delete or test a flag file, which isEnableSensorService
 * also tests. startService pings ForegroundService with an ordered broadcast and starts it only
 * when no one answers. startWorker and cancelWorker manage the unique periodic StepCountWorker
 * that repeats this ping.
 */
package jp.co.fenbenia.stepcounterlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class StepCounterBridge {
    /**
     * These are the same names as in StepCounterSensorManager, so both classes read and write the
     * same files.
     */
    private static final String dataFileName = "stepCountDate.dat";
    private static final String enableFilename = "enableStepCounter.dat";
    private static final String TAG_WORK_COUNTER = "TagWorkCounter";
    /**
     * Unique work name. Enqueueing and cancelling by this name keeps at most one periodic job.
     */
    private static final String NAME_WORK_STEP_COUNTER = "WorkStepCounter";

    /**
     * Final receiver of the ordered ping. Result code 1 means ForegroundService answered; any
     * other code starts it.
     */
    private static final BroadcastReceiver mServicePingBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int code = getResultCode();
            Log.d("Unity MyLib", "receive code:" + code);
            if (code != ServicePingBroadcastReceiver.RESULT_SERVICE_RUNNING) {
                startForegroundService(context);
            }
        }
    };

    public static boolean existStepCounterSensor(Context context) {
        return StepCounterSensorManager.existSensor(context);
    }

    public static int getStep(Context context) {
        try {
            String path = context.getFilesDir() + dataFileName;
            // Building a StepCounter reads the data and may roll it to today, but does not save
            // it. A missing file gives a fresh count of 0.
            StepCounter stepCounter = new StepCounter(path, new Date());
            return stepCounter.getStep();
        } catch (Exception e) {
            Log.d("Unity MyLib", "Exception getStep");
            String errorMessage = e.getMessage();
            if (errorMessage != null) {
                Log.d("Unity MyLib", errorMessage);
            }
            // Any failure, including an unreadable data file, is reported as 0 steps.
            return 0;
        }
    }

    public static int getLastStep(Context context) {
        try {
            String path = context.getFilesDir() + dataFileName;
            StepCounter stepCounter = new StepCounter(path, new Date());
            // Returns yesterday's total, or 0 when the saved day is older than yesterday, as
            // rotateStepData decides.
            return stepCounter.getLastStep();
        } catch (Exception e) {
            Log.d("Unity MyLib", "Exception getLastStep");
            String errorMessage = e.getMessage();
            if (errorMessage != null) {
                Log.d("Unity MyLib", errorMessage);
            }
            return 0;
        }
    }

    public static void enableStepCounter(Context context) {
        Log.d("Unity MyLib", "enable StepCounter");
        // Only the flag file is touched. A running service or worker is left as it is.
        String enableFile = context.getFilesDir() + enableFilename;
        StepCounter.enableCounter(enableFile);
    }

    public static void disableStepCounter(Context context) {
        String enableFile = context.getFilesDir() + enableFilename;
        StepCounter.disableCounter(enableFile);
    }

    public static boolean isEnabledStepCounter(Context context) {
        String enableFile = context.getFilesDir() + enableFilename;
        return StepCounter.isEnabled(enableFile);
    }

    private static void startForegroundService(Context context) {
        Log.d("Unity MyLib", "StartService");
        Intent serviceIntent = new Intent(context, ForegroundService.class);
        // Android O and later require startForegroundService for a start from the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

    private static void stopForegroundService(Context context) {
        Log.d("Unity MyLib", "StopService");
        Intent serviceIntent = new Intent(context, ForegroundService.class);
        context.stopService(serviceIntent);
    }

    private static void registerWorker(Context context) {
        Log.d("Unity MyLib", "StartWorker");
        PeriodicWorkRequest workRequest =
                new PeriodicWorkRequest.Builder(StepCountWorker.class,
                        15 * 60 * 1000, TimeUnit.MILLISECONDS,  //繰り返し間隔と単位
                        5 * 60 * 1000, TimeUnit.MILLISECONDS)   //繰り返しのflex間隔と単位
                        .addTag(TAG_WORK_COUNTER)
                        .build();

        // UPDATE keeps a job already enqueued under this name and applies the new request to it
        // instead of adding a second job.
        WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(NAME_WORK_STEP_COUNTER, ExistingPeriodicWorkPolicy.UPDATE, workRequest);

        ListenableFuture<List<WorkInfo>> workInfos = WorkManager.getInstance(context).getWorkInfosForUniqueWork(NAME_WORK_STEP_COUNTER);
        try {
            // get() blocks the calling thread until WorkManager answers. The result is only
            // logged.
            List<WorkInfo> workInfoList = workInfos.get();
            if (workInfoList != null && !workInfoList.isEmpty() && workInfoList.get(0) != null) {
                WorkInfo.State state = workInfoList.get(0).getState();
                if (state == WorkInfo.State.ENQUEUED || state == WorkInfo.State.RUNNING) {
                    Log.d("Unity MyLib", "ENQUEUED: WORK");
                }
            }
        } catch (ExecutionException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static void unregisterWorker(Context context) {
        ListenableFuture<List<WorkInfo>> workInfos = WorkManager.getInstance(context).getWorkInfosForUniqueWork(NAME_WORK_STEP_COUNTER);
        try {
            List<WorkInfo> workInfoList = workInfos.get();
            if (workInfoList != null && !workInfoList.isEmpty() && workInfoList.get(0) != null) {
                WorkInfo.State state = workInfoList.get(0).getState();
                // Cancels only when the first WorkInfo is enqueued or running. Finished or missing
                // work is left alone.
                if (state == WorkInfo.State.ENQUEUED || state == WorkInfo.State.RUNNING) {
                    Log.d("Unity MyLib", "CancelWorker");
                    WorkManager.getInstance(context).cancelUniqueWork(NAME_WORK_STEP_COUNTER);
                }
            }
        } catch (ExecutionException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Does not start the service directly. The ping either reaches a live ForegroundService, or
     * the final receiver starts the service, so no start is sent while the service answers.
     */
    public static void startService(Context context) {
        Intent intent = new Intent();
        intent.setAction(ServicePingBroadcastReceiver.ACTION_SERVICE_PING);
        context.sendOrderedBroadcast(
                intent,
                null,
                mServicePingBroadcastReceiver,
                null,
                0,
                null,
                null
        );
    }

    public static void stopService(Context context) {
        stopForegroundService(context);
    }

    public static void startWorker(Context context) {
        registerWorker(context);
    }

    public static void cancelWorker(Context context) {
        unregisterWorker(context);
    }

    public static boolean needIgnoreBatteryOptimizations(Context context) {
        // True means the app is not exempt from battery optimizations on Android M and up. Earlier
        // versions have no such setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return !context.getSystemService(PowerManager.class)
                    .isIgnoringBatteryOptimizations(context.getPackageName());
        } else {
            // 対象外
            return false;
        }
    }
}
