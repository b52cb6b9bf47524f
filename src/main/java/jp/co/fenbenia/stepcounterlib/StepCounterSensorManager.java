/*
 * Connects the hardware step counter to a StepCounter. The constructor loads the saved data from
 * the shared file and registers a listener, so each sensor event adds to the in-memory count at
 * once. Saving happens only when saveStep is called, which ForegroundService does every minute.
 * stopMonitoringSensor releases the listener.
 */
package jp.co.fenbenia.stepcounterlib;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.Date;
import java.util.List;

public class StepCounterSensorManager {
    private static final String dataFileName = "stepCountDate.dat";
    private static final String enableFilename = "enableStepCounter.dat";
    private Sensor mStepCounterSensor;
    private SensorManager mSensorManager;

    private StepCounter mStepCounter;

    private final SensorEventListener mSensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // values[0] is the sensor's running total since its last reset, and timestamp is the
            // event time in nanoseconds. StepCounterData turns these into a per-day delta.
            addStep(event.values[0], event.timestamp);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    public StepCounterSensorManager(Context context) {
        Initialize(context);
    }

    public static boolean existSensor(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> stepCountSensor = sensorManager.getSensorList(Sensor.TYPE_STEP_COUNTER);
        // True when the device lists at least one step counter sensor.
        return !stepCountSensor.isEmpty();
    }

    public static boolean isEnableSensorService(Context context) {
        String enableFile = context.getFilesDir() + enableFilename;
        return StepCounter.isEnabled(enableFile);
    }

    public void Initialize(Context context) {
        String path = context.getFilesDir() + dataFileName;
        mStepCounter = new StepCounter(path, new Date());
        startMonitoringSensor(context);
    }

    private void startMonitoringSensor(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mStepCounterSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);

        // センサーイベントにリスナー登録
        boolean isRegister = mSensorManager.registerListener(mSensorEventListener,
                mStepCounterSensor,
                SensorManager.SENSOR_DELAY_NORMAL);
        // The registration result is only logged. If registration fails, the service keeps running
        // and saves an unchanged count.
        Log.d("Unity MyLib", "sensor listener register:" + isRegister);
    }

    public void stopMonitoringSensor() {
        mSensorManager.unregisterListener(mSensorEventListener,
                mStepCounterSensor);
    }

    public int getStep() {
        return mStepCounter.getStep();
    }

    private void addStep(float sensorValue, long timeStamp) {
        Date now = new Date();
        Log.d("Unity MyLib", "addStep sensorValue:" + sensorValue);
        Log.d("Unity MyLib", "addStep time:" + timeStamp);

        // Wall-clock time decides the day, while the sensor timestamp only orders the readings.
        mStepCounter.addStep(sensorValue, timeStamp, now);
    }

    public void saveStep() {
        Log.d("Unity MyLib", "SaveStep");
        mStepCounter.saveStepData();
    }
}
