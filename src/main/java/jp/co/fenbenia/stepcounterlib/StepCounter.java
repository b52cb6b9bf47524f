/*
 * Holds one day's step totals in a StepCounterData and persists them to one file with Java
 * serialization. The constructor loads the file, or starts fresh when it is absent, and rolls the
 * data to the current day in memory. addStep feeds in sensor readings, and nothing reaches disk
 * until saveStepData. The static methods are separate: they treat the mere existence of a file as
 * an on/off flag.
 */
package jp.co.fenbenia.stepcounterlib;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

public class StepCounter {
    private final String filePath;
    private StepCounterData counterData = null;

    public StepCounter(final String path, final Date now) {
        filePath = path;

        File file = new File(path);
        if (file.exists()) {
            Log.d("Unity MyLib", "Deserialize");
            try (ObjectInputStream inputStream = new ObjectInputStream(new FileInputStream(path))) {
                counterData = (StepCounterData) inputStream.readObject();
                // A day change is applied only in memory here. A reader that never saves, such as
                // StepCounterBridge.getStep, sees 0 for a new day while the file still holds the
                // old day.
                if (counterData.needRotate(now)) {
                    Log.d("Unity MyLib", "Rotate Counter");
                    counterData.rotateStepData(now);
                }
            } catch (IOException | ClassNotFoundException e) {
                // A corrupt or incompatible file makes construction fail. StepCounterBridge
                // catches this and reports 0.
                throw new RuntimeException(e);
            }
        } else {
            Log.d("Unity MyLib", "Init CounterData");
            counterData = new StepCounterData(now);
        }

        Log.d("Unity MyLib", "now step:" + counterData.getStep());
        Log.d("Unity MyLib", "last step:" + counterData.getLastStep());
        Log.d("Unity MyLib", "date:" + counterData.getDate());
        Log.d("Unity MyLib", "sensor:" + counterData.getSensorTimestamp());
    }

    private static StepCounterData deserializeFileData(String filepath) {
        Log.d("Unity MyLib", "Deserialize");
        StepCounterData fileData;
        try (ObjectInputStream inputStream = new ObjectInputStream(new FileInputStream(filepath))) {
            fileData = (StepCounterData) inputStream.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        return fileData;
    }

    public static boolean isEnabled(String _filepath) {
        File file = new File(_filepath);
        return file.exists();
    }

    /**
     * Returns true when the flag file already exists or is created. createNewFile returns false if
     * the file appeared in between.
     */
    public static boolean enableCounter(String _filepath) {
        File file = new File(_filepath);
        if (file.exists()) {
            return true;
        } else {
            try {
                return file.createNewFile();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Deleting a flag file that is already missing counts as success.
     */
    public static boolean disableCounter(String _filepath) {
        File file = new File(_filepath);
        if (file.exists()) {
            return file.delete();
        } else {
            return true;
        }
    }

    public void addStep(float stepCount, long sensorTimestamp, Date now) {
        // Rotating before adding puts this reading's delta into the new day, including steps
        // walked before midnight since the last reading.
        if (counterData.needRotate(now)) {
            counterData.rotateStepData(now);
        }
        counterData.addStep(stepCount, sensorTimestamp);
    }

    public void saveStepData() {
        // Overwrites the whole file. An IOException is only logged, so that save is lost while the
        // count stays in memory.
        try (ObjectOutputStream outputStream = new ObjectOutputStream(new FileOutputStream(filePath))) {
            outputStream.writeObject(counterData);
            Log.d("Unity MyLib", "save step:" + counterData.getStep());
        } catch (IOException e) {
            Log.d("Unity MyLib", "saveStep Exception");
            String errorMessage = e.getMessage();
            if (errorMessage != null) {
                Log.d("Unity MyLib", errorMessage);
            }
        }
    }

    public int getStep() {
        return counterData.getStep();
    }

    public int getLastStep() {
        return counterData.getLastStep();
    }
}
