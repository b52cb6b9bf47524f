/*
 * Keeps step counting alive as a foreground service. onCreate prepares the notification channel
 * and a StepCounterSensorManager, which loads the saved count and starts listening to the step
 * sensor. It also registers a ServicePingBroadcastReceiver that answers pings. onStartCommand
 * promotes the service to the foreground with a notification on that channel and starts a handler
 * loop that writes the count to disk once a minute. onDestroy stops the loop, unregisters the
 * sensor listener and then the ping receiver.
 */
package jp.co.fenbenia.stepcounterlib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

public class ForegroundService extends Service {
    private static final String NOTIFICATION_TITLE = "夢庭";
    private static final String NOTIFICATION_MSG = "歩数を計測中です";
    private static final String NOTIFICATION_CHANNEL_ID = "CHANNEL_ID";
    private static final String NOTIFICATION_CHANNEL_NAME = "歩数計測";
    private static final String NOTIFICATION_CHANNEL_DESCRIPTION = "歩数計測中に表示されます";
    private static final long INTERVAL_MILLS = 60 * 1000;

    private ServicePingBroadcastReceiver mBroadcastReceiver = null;
    private StepCounterSensorManager mSensorManager = null;
    /**
     * With no looper argument, the handler uses the looper of the thread that constructs the
     * service, which for a service is the main thread.
     */
    final Handler handler = new Handler();

    /**
     * Each run saves the count and then reposts itself, so a single post starts a cycle every 60 *
     * 1000 ms = one minute that lasts until removeCallbacks.
     */
    final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            Log.d("Unity LocalService", "now count:" + mSensorManager.getStep());
            mSensorManager.saveStep();
            handler.postDelayed(this, INTERVAL_MILLS);
        }
    };

    @Override
    public void onCreate() {
        Log.d("Unity LocalService", "onCreate Service");
        super.onCreate();

        CreateNotificationChannel();
        mSensorManager = new StepCounterSensorManager(this);

        mBroadcastReceiver = new ServicePingBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter(ServicePingBroadcastReceiver.ACTION_SERVICE_PING);
        // Registered as exported. While it stays registered, the pings sent by StepCounterBridge
        // and StepCountWorker come back with result code 1.
        ContextCompat.registerReceiver(this, mBroadcastReceiver, intentFilter, ContextCompat.RECEIVER_EXPORTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("Unity LocalService", "onStartCommand");

        try {
            // Posted on the channel that onCreate registers.
            Notification notification = new NotificationCompat.Builder(getApplicationContext(),
                    NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.and_small_icon)
                    .setContentTitle(NOTIFICATION_TITLE)
                    .setContentText(NOTIFICATION_MSG)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .build();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                Log.d("Unity LocalService", "startForeground.Q");
                // On Android 14 and up the health foreground-service type is passed. Both branches
                // use notification id 1.
                startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH);
            } else {
                Log.d("Unity LocalService", "startForeground");
                startForeground(1, notification);
            }
        } catch (Exception e) {
            Log.e("Unity LocalService", "Exception:", e);
        }

        // Each onStartCommand posts the runnable again. removeCallbacks in onDestroy removes every
        // pending post of it.
        handler.post(runnable);
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and reloads the saved count.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d("Unity LocalService", "onDestroy");

        handler.removeCallbacks(runnable);

        mSensorManager.stopMonitoringSensor();
        unregisterReceiver(mBroadcastReceiver);

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.d("Unity LocalService", "onTaskRemoved");
    }

    private void CreateNotificationChannel() {
        // Notification channels exist only from Android O. Below that, NotificationCompat ignores
        // the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    NOTIFICATION_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            serviceChannel.setDescription(NOTIFICATION_CHANNEL_DESCRIPTION);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }

    }
}
