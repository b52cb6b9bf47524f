/*
 * Robolectric tests of StepCounterBridge: the sensor check, the enable flag, starting and stopping
 * ForegroundService, reading today's and yesterday's counts from the data file, the periodic
 * worker, the boot receiver and the battery check. Sensor events reach the service through the
 * shadow sensor manager, and the main looper is advanced by hand so that posted and periodic work
 * runs. runStartedService consumes each start intent, so a later null from getNextStartedService
 * means nothing new started since.
 */
package jp.co.fenbenia.stepcounterlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StepCounterBridgeTest {
    private Application context;
    private ShadowApplication shadowApp;
    private ShadowSensorManager sensors;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(context);
        // The shadow sensor manager lets tests add sensors, send events to every registered
        // listener and count the listeners.
        sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
    }

    private void idle() {
        // Runs only tasks already due; delayed tasks need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Sensor addStepSensor() {
        // A TYPE_STEP_COUNTER sensor reports a running total since the sensor's last reset, not a
        // per-event delta.
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        sensors.addSensor(sensor);
        return sensor;
    }

    private void sendSteps(Sensor sensor, float total, long timestamp) {
        // Goes to every listener registered on the sensor manager, and does nothing when none is
        // registered.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[]{total}).setTimestamp(timestamp).build());
    }

    /** Plays Android's part: the started service is created and its start command runs. */
    private ServiceController<ForegroundService> runStartedService() {
        Intent started = shadowApp.getNextStartedService();
        // Fails if the next start was not ForegroundService, and throws a NullPointerException if
        // nothing was started at all.
        assertEquals(ForegroundService.class.getName(), started.getComponent().getClassName());
        // Flags 0 and start id 1, as for a first plain start.
        return Robolectric.buildService(ForegroundService.class, started).create().startCommand(0, 1);
    }

    private File dataFile() {
        // The name is appended to the files directory path with no separator. The stop test
        // deletes this exact path successfully, so it is where the running service saves.
        return new File(context.getFilesDir() + "stepCountDate.dat");
    }

    @Test
    public void sensorCheckFollowsTheDevice() {
        // A fresh environment has no step counter sensor, so the check is false until one is
        // added.
        assertFalse(StepCounterBridge.existStepCounterSensor(context));
        addStepSensor();
        assertTrue(StepCounterBridge.existStepCounterSensor(context));
    }

    @Test
    public void counterSwitchKeepsTheFlagFile() {
        assertFalse(StepCounterBridge.isEnabledStepCounter(context));
        StepCounterBridge.enableStepCounter(context);
        // Enabling twice leaves the counter enabled, and one disable turns it off.
        StepCounterBridge.enableStepCounter(context);
        assertTrue(StepCounterBridge.isEnabledStepCounter(context));
        StepCounterBridge.disableStepCounter(context);
        assertFalse(StepCounterBridge.isEnabledStepCounter(context));
    }

    @Test
    public void startServiceStartsOneForegroundServiceThatCountsAndSaves() {
        Sensor sensor = addStepSensor();
        StepCounterBridge.startService(context);
        // The start is posted rather than done at once, so the looper must run before the start
        // intent exists.
        idle();
        ForegroundService service = runStartedService().get();

        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("CHANNEL_ID", notification.getChannelId());
        // The literal resource id is pinned, and the next assertion ties it to the id the resource
        // table gives for and_small_icon.
        assertEquals(0x7f08008d, notification.getSmallIcon().getResId());
        assertEquals(R.drawable.and_small_icon, context.getResources()
                .getIdentifier("and_small_icon", "drawable", context.getPackageName()));

        // The running service answers the ping, so nothing new starts.
        StepCounterBridge.startService(context);
        idle();
        assertNull(shadowApp.getNextStartedService());

        // The first event only sets the baseline: 1000 then 1030 counts 30 steps.
        sendSteps(sensor, 1000, 1);
        sendSteps(sensor, 1030, 2);
        // Still 0 because getStep reads the saved file, which the service writes on a timer.
        assertEquals(0, StepCounterBridge.getStep(context));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // One minute of looper time lets the periodic save run, so the file now holds 30. No
        // previous day exists, so the last step stays 0.
        assertEquals(30, StepCounterBridge.getStep(context));
        assertEquals(0, StepCounterBridge.getLastStep(context));
    }

    @Test
    public void stopServiceEndsLoopListenerAndReceiver() {
        addStepSensor();
        StepCounterBridge.startService(context);
        idle();
        ServiceController<ForegroundService> controller = runStartedService();
        // The running service holds one sensor listener.
        assertEquals(1, sensors.getListeners().size());

        StepCounterBridge.stopService(context);
        Intent stopped = shadowApp.getNextStoppedService();
        assertEquals(new ComponentName(context, ForegroundService.class), stopped.getComponent());
        // stopService only records the stop intent; destroy plays Android ending the service.
        controller.destroy();

        assertTrue(sensors.getListeners().isEmpty());
        assertTrue(dataFile().delete());
        // The file was just deleted, so if the save loop were still posted, two minutes would
        // recreate it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertFalse(dataFile().exists());
        // No service answers the ping any more, so the next start starts it again.
        StepCounterBridge.startService(context);
        idle();
        runStartedService();
    }

    @Test
    public void lastStepIsYesterdaysCountAndUnreadableFilesGiveZero() throws Exception {
        assertEquals(0, StepCounterBridge.getStep(context));
        assertEquals(0, StepCounterBridge.getLastStep(context));

        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        // A counter dated yesterday and saved to the bridge's file, so reading it counts as a new
        // day.
        StepCounter counter = new StepCounter(dataFile().getPath(), yesterday.getTime());
        counter.addStep(500, 1, yesterday.getTime());
        // 500 sets the baseline, so yesterday's count is 742 - 500 = 242.
        counter.addStep(742, 2, yesterday.getTime());
        counter.saveStepData();
        assertEquals(0, StepCounterBridge.getStep(context));
        // Read today, yesterday's 242 becomes the last step and today's count starts at 0.
        assertEquals(242, StepCounterBridge.getLastStep(context));

        try (FileOutputStream out = new FileOutputStream(dataFile())) {
            out.write("not a step file".getBytes());
        }
        // A file that cannot be read as step data gives 0 for both counts, without throwing.
        assertEquals(0, StepCounterBridge.getStep(context));
        assertEquals(0, StepCounterBridge.getLastStep(context));
    }

    @Test
    public void workerIsUniqueAndStartsTheServiceWhenNoneAnswers() throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        WorkManager workManager = WorkManager.getInstance(context);

        // The first run comes at once: no service answers its ping, so the worker starts one.
        StepCounterBridge.startWorker(context);
        idle();
        runStartedService();

        StepCounterBridge.startWorker(context);
        // Enqueueing again under the same unique name keeps a single periodic work item.
        List<WorkInfo> infos = workManager.getWorkInfosForUniqueWork("WorkStepCounter").get();
        assertEquals(1, infos.size());
        assertEquals(WorkInfo.State.ENQUEUED, infos.get(0).getState());

        // The next period: the running service answers, so nothing new starts.
        WorkManagerTestInitHelper.getTestDriver(context).setPeriodDelayMet(infos.get(0).getId());
        idle();
        // "receive code:1" is logged when the running service answers the worker's ping.
        assertTrue(ShadowLog.getLogsForTag("Unity worker").stream()
                .anyMatch(log -> log.msg.equals("receive code:1")));
        assertNull(shadowApp.getNextStartedService());

        StepCounterBridge.cancelWorker(context);
        infos = workManager.getWorkInfosForUniqueWork("WorkStepCounter").get();
        // The unique work item is kept with state CANCELLED rather than removed.
        assertEquals(WorkInfo.State.CANCELLED, infos.get(0).getState());
    }

    @Test
    public void bootStartsTheServiceOnlyWhileEnabled() {
        // Robolectric delivers the broadcast to the manifest receiver. With the counter not
        // enabled it starts nothing.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(shadowApp.getNextStartedService());

        StepCounterBridge.enableStepCounter(context);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // Once enabled, the same broadcast starts ForegroundService, and runStartedService checks
        // that start.
        runStartedService();
    }

    @Test
    public void batteryOptimisationFollowsPowerManager() {
        // True while the app is not exempt from battery optimisation, false once PowerManager
        // reports it as exempt.
        assertTrue(StepCounterBridge.needIgnoreBatteryOptimizations(context));
        shadowOf(context.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(context.getPackageName(), true);
        assertFalse(StepCounterBridge.needIgnoreBatteryOptimizations(context));
    }
}
