/*
 * Drives the step-counter, Health Connect and ad-settings plug-ins in one Robolectric test,
 * calling them as the game would and printing each result. Robolectric supplies the device side: a
 * shadow step sensor, the androidx.startup provider set up by hand, a Health Connect binder
 * published from HealthConnectServiceStandIn, and a scripted permission screen. Within play() each
 * section prepares its device side before the first plug-in call that needs it. Services and
 * activities the plug-ins start are built only after their intents are queued. Results come back
 * either as return values or as UnitySendMessage log lines, which awaitUnityMessages polls.
 */
package jp.co.fenbenia.yumeniwa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.datatypes.Metadata;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowServiceManager;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import healthconnect.HealthConnectServiceStandIn;
import jp.co.fenbenia.healthconnectunitybridge.PermissionRequestActivity;
import jp.co.fenbenia.healthconnectunitybridge.PermissionRequestService;
import jp.co.fenbenia.healthconnectunitybridge.UnityBridge;
import jp.co.fenbenia.stepcounterlib.ForegroundService;
import jp.co.fenbenia.stepcounterlib.StepCounterBridge;
import jp.tjkapp.adfurikunsdk.moviereward.AdInfo;
import jp.tjkapp.adfurikunsdk.moviereward.AdInfoDetail;

/**
 * Plays the game engine's part: calls the plug-ins as the game would and prints what it gets back.
 * Where Robolectric does not play Android's part by itself, the lines marked "Android:" do.
 * Run with: mvn -q test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /**
     * Three networks with per-region weights, sorted below by the weight for the default locale's
     * region: under "en" that gives 6002 (60), 6000 (5), 6001 (1), and under "jp" it gives 6001
     * (40), 6002 (25), 6000 (10).
     */
    private static final String AD_SETTINGS = """
            {"banner_kind": 1, "config": {"pre_init_num": 2},
             "settings": [
               {"adnetwork_key": "6000", "weight": {"jp": 10, "en": 5}},
               {"adnetwork_key": "6001", "weight": {"jp": 40, "en": 1}},
               {"adnetwork_key": "6002", "weight": {"jp": 25, "en": 60}}]}
            """;

    /**
     * The one Robolectric application that every plug-in call, shadow lookup and built service in
     * this test shares.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Runs the tasks already due on the paused main looper, so work a plug-in posted to the main
     * thread takes effect before the next step reads its outcome.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void play() throws Exception {
        System.out.println("== Step counter");
        // Android: the device's step sensor, and androidx.startup's provider starting WorkManager.
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        SensorManager sensorManager = context.getSystemService(SensorManager.class);
        // Registered before the first plug-in call so the step counter is present whenever the
        // plug-in looks it up.
        shadowOf(sensorManager).addSensor(sensor);
        // The authority is the package name plus ".androidx-startup", the form androidx.startup's
        // manifest entry uses.
        Robolectric.setupContentProvider(InitializationProvider.class, "jp.co.fenbenia.yumeniwa.androidx-startup");

        System.out.println("existStepCounterSensor: " + StepCounterBridge.existStepCounterSensor(context));
        StepCounterBridge.enableStepCounter(context);
        StepCounterBridge.startService(context);
        // Lets a start request posted to the main thread reach the shadow application before its
        // queue of started services is read.
        idle();
        // Android: the started service is created and its start command runs.
        Intent started = shadowOf(context).getNextStartedService();
        // Flags 0 and start id 1, as for a first start of the service.
        Robolectric.buildService(ForegroundService.class, started).create().startCommand(0, 1);
        StepCounterBridge.startWorker(context);
        // Each reading gets its own rising timestamp: 1, 2, 3, 4.
        long timestamp = 1;
        // The step counter reports a running total, so these four readings add 12, 88 and 157
        // steps, 257 beyond the first; what getStep makes of them is up to the plug-in.
        for (float total : new float[]{8000, 8012, 8100, 8257}) {
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensor).setValues(new float[]{total}).setTimestamp(timestamp++).build());
        }
        // Moves the main looper's clock forward a minute, running work the plug-in scheduled
        // within that time before the counts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        System.out.println("getStep: " + StepCounterBridge.getStep(context));
        System.out.println("getLastStep: " + StepCounterBridge.getLastStep(context));

        System.out.println("== Health Connect");
        // Android: the device's Health Connect service, holding some step records.
        HealthConnectServiceStandIn healthConnect = new HealthConnectServiceStandIn();
        healthConnect.putSteps(at("2024-05-01T07:30"), at("2024-05-01T08:00"), 2400,
                Metadata.RECORDING_METHOD_AUTOMATICALLY_RECORDED);
        healthConnect.putSteps(at("2024-05-01T18:00"), at("2024-05-01T18:45"), 3100,
                Metadata.RECORDING_METHOD_ACTIVELY_RECORDED);
        healthConnect.putSteps(at("2024-05-01T21:00"), at("2024-05-01T21:05"), 999,
                Metadata.RECORDING_METHOD_MANUAL_ENTRY);
        healthConnect.putSteps(at("2024-05-02T09:00"), at("2024-05-02T09:30"), 1500,
                Metadata.RECORDING_METHOD_AUTOMATICALLY_RECORDED);
        ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService.class, healthConnect.service());

        System.out.println("getHealthConnectSDKStatus: " + UnityBridge.getHealthConnectSDKStatus(context));
        UnityBridge.initialize(context);
        System.out.println("isGrantedAllPermission: " + UnityBridge.isGrantedAllPermission());
        UnityBridge.requestPermission("HealthConnect", "OnPermissionResult");
        allowOnPermissionScreen();
        // Asked again after the scripted screen has marked every requested permission as granted.
        System.out.println("isGrantedAllPermission: " + UnityBridge.isGrantedAllPermission());
        UnityBridge.getStepsCount("2024-05-01T00:00:00", "2024-05-02T00:00:00", "HealthConnect", "OnStepsCount", false);
        // Waits for two log lines in all, because the log also keeps any message sent during the
        // permission request.
        for (String message : awaitUnityMessages(2)) {
            System.out.println("UnitySendMessage " + message);
        }

        System.out.println("== Ad-delivery settings");
        AdInfo info = AdInfo.Companion.convertAdInfo("app", AD_SETTINGS, false);
        // Sums the weights the sort draws on; AdInfoTest always calls this before sorting.
        info.calcWeightTotal();
        // Reorders the details in place; the app id picks an order list only on a test device,
        // which the SDK stub does not report unless a caller sets it.
        info.sortOnWeighting("app");
        List<String> order = new ArrayList<>();
        for (AdInfoDetail detail : info.getAdInfoDetailArray()) {
            order.add(detail.getAdNetworkKey());
        }
        System.out.println("ad networks by weight: " + order);
    }

    private static Instant at(String localDateTime) {
        // Applies the system zone's offset as of now; under UTC, for example, 07:30 local becomes
        // 07:30Z on the same day.
        return LocalDateTime.parse(localDateTime).toInstant(ZoneId.systemDefault().getRules().getOffset(Instant.now()));
    }

    /** Android: the permission request opens its screen, and the user allows every permission. */
    private void allowOnPermissionScreen() {
        // The permission request is expected to start PermissionRequestService first, and then
        // PermissionRequestActivity; each is built from the intent that the shadow application
        // queued.
        Robolectric.buildService(PermissionRequestService.class, shadowOf(context).getNextStartedService())
                .create().startCommand(0, 1);
        Activity activity = Robolectric.buildActivity(PermissionRequestActivity.class,
                shadowOf(context).getNextStartedActivity()).setup().get();
        ShadowActivity screen = shadowOf(activity);
        // setup() runs the activity through create, start and resume, during which it launches the
        // platform's permission request for a result.
        Intent request = screen.getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // Setting the grant flags in the package's internal info is what later permission checks
        // read.
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        for (String name : names) {
            // indexOf gives -1 for a name the package does not request, which would throw here, so
            // every requested name must be in the manifest's list.
            info.requestedPermissionsFlags[Arrays.asList(info.requestedPermissions).indexOf(name)]
                    |= PackageInfo.REQUESTED_PERMISSION_GRANTED;
        }
        // new int[] is all zeros, the value of PERMISSION_GRANTED, so each name is reported
        // granted, matching the flags set above.
        screen.receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[names.length]));
    }

    /** The steps arrive from a coroutine on another thread. */
    private static List<String> awaitUnityMessages(int count) throws InterruptedException {
        List<String> messages = new ArrayList<>();
        // At most 500 rounds 10 ms apart, about five seconds; the list is returned as it stands
        // even if fewer than count messages arrived.
        for (int i = 0; i < 500 && messages.size() < count; i++) {
            idle();
            Thread.sleep(10);
            // Rebuilt from the whole log each round, so no message is counted twice.
            messages.clear();
            ShadowLog.getLogsForTag(UnityPlayer.TAG).forEach(log -> messages.add(log.msg));
        }
        return messages;
    }
}
