/*
 * Robolectric tests of UnityBridge's static entry points: SDK status, store redirect, permission
 * check and request, step totals and the privacy-policy screen. Tests that need the service
 * register the healthConnect object's binder under "healthconnect", then call UnityBridge and
 * check return values, started intents, or the messages sent back to Unity, read from the log
 * under UnityPlayer.TAG as "object.method: value". setUp clears UnityBridge's static helper, so
 * each test calls initialize itself where it needs it. Step reads finish on another thread, so
 * their results are polled rather than read at once.
 */
package jp.co.fenbenia.healthconnectunitybridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.datatypes.Metadata;
import android.os.Looper;
import android.os.RemoteException;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import healthconnect.HealthConnectServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {
    /**
     * The only permission the request screen must ask for and the only one grantReadSteps marks as
     * granted.
     */
    private static final String READ_STEPS = "android.permission.health.READ_STEPS";
    private Application context;
    /**
     * putSteps adds records to this object, and the binder from service() reads them, so records
     * added after publishing are still found.
     */
    private final HealthConnectServiceStandIn healthConnect = new HealthConnectServiceStandIn();

    @Before
    public void setUp() throws ReflectiveOperationException {
        context = RuntimeEnvironment.getApplication();
        // UnityBridge is a process-wide object: each test starts before initialize, as the game does.
        Field helper = UnityBridge.class.getDeclaredField("healthConnectHelper");
        helper.setAccessible(true);
        // The first null is the receiver, which works because the field is static; a later
        // initialize sets it again.
        helper.set(null, null);
    }

    private void publishHealthConnect() {
        // Without this registration the bridge sees no Health Connect service; the failing-read
        // test registers its own binder under the same name instead.
        ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService.class,
                healthConnect.service());
    }

    private void grantReadSteps() {
        PackageInfo info = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName());
        // indexOf gives -1 when READ_STEPS is not declared in the manifest, and the next line then
        // throws ArrayIndexOutOfBoundsException.
        int index = Arrays.asList(info.requestedPermissions).indexOf(READ_STEPS);
        // Sets the grant flag in the package info the package manager hands out, so a permission
        // check sees READ_STEPS as granted without any runtime dialog.
        info.requestedPermissionsFlags[index] |= PackageInfo.REQUESTED_PERMISSION_GRANTED;
    }

    private static List<String> unityMessages() {
        // Log entries are kept across calls until ShadowLog.clear, so the list grows with each
        // message sent to Unity.
        return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().map(log -> log.msg)
                .collect(Collectors.toList());
    }

    /** The steps arrive from a coroutine on another thread. */
    private static List<String> awaitUnityMessages(int count) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds. Each round runs main-looper work that the
        // background read may have posted. On timeout the shorter list is returned, so the
        // caller's assertion fails and shows what arrived.
        for (int i = 0; i < 500 && unityMessages().size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return unityMessages();
    }

    private static Instant at(String localDateTime) {
        // Takes the offset the default zone has at the current instant, not at the given date, and
        // applies it to the parsed local time.
        ZoneOffset offset = ZoneId.systemDefault().getRules().getOffset(Instant.now());
        return LocalDateTime.parse(localDateTime).toInstant(offset);
    }

    @Test
    public void sdkStatusIsAvailableOnlyWithTheService() {
        ShadowServiceManager.setServiceAvailability("healthconnect", false);
        // With the service marked unavailable the status is 1. It becomes 3 only once the service
        // is both available and registered.
        assertEquals(1, UnityBridge.getHealthConnectSDKStatus(context));
        ShadowServiceManager.setServiceAvailability("healthconnect", true);
        publishHealthConnect();
        assertEquals(3, UnityBridge.getHealthConnectSDKStatus(context));
    }

    @Test
    public void storeRedirectThrowsWhenNoUpdateIsRequired() {
        ShadowServiceManager.setServiceAvailability("healthconnect", false);
        // The message is the same whether or not the service exists, and neither case starts an
        // activity.
        Exception unavailable = assertThrows(Exception.class, () -> UnityBridge.redirectPackageInstall(context));
        assertEquals("Can not redirect Package Install", unavailable.getMessage());
        ShadowServiceManager.setServiceAvailability("healthconnect", true);
        publishHealthConnect();
        Exception available = assertThrows(Exception.class, () -> UnityBridge.redirectPackageInstall(context));
        assertEquals("Can not redirect Package Install", available.getMessage());
        assertEquals(null, shadowOf(context).getNextStartedActivity());
    }

    @Test
    public void grantIsFalseBeforeInitializeAndUntilReadStepsIsGranted() throws InterruptedException {
        publishHealthConnect();
        // The helper is still null here, so the check gives false instead of throwing.
        assertFalse(UnityBridge.isGrantedAllPermission());
        UnityBridge.initialize(context);
        // After initialize the check reads the package's grant state, and READ_STEPS is not yet
        // granted.
        assertFalse(UnityBridge.isGrantedAllPermission());
        grantReadSteps();
        assertTrue(UnityBridge.isGrantedAllPermission());
    }

    private void answerPermissionScreen(int result, String expected) {
        // requestPermission starts PermissionRequestService rather than an activity. The test
        // plays Android's part by creating the service and running its start command with start id
        // 1.
        Intent serviceIntent = shadowOf(context).getNextStartedService();
        Robolectric.buildService(PermissionRequestService.class, serviceIntent).create().startCommand(0, 1);
        Intent activityIntent = shadowOf(context).getNextStartedActivity();
        // The service starts the activity from a non-activity context, which needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((activityIntent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        ActivityController<PermissionRequestActivity> controller =
                Robolectric.buildActivity(PermissionRequestActivity.class, activityIntent).setup();
        ShadowActivity shadow = shadowOf(controller.get());
        // setup runs onCreate and onResume, and the activity starts the platform permission
        // request for its result.
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertEquals(Arrays.asList(READ_STEPS), Arrays.asList(names));
        // The result array is what decides the answer: 0 is PackageManager.PERMISSION_GRANTED and
        // -1 is PERMISSION_DENIED, so 0 gives "true" and -1 gives "false".
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
        assertTrue(controller.get().isFinishing());
        // Exactly one message per request, and the activity finishes after answering.
        assertEquals(Arrays.asList(expected), unityMessages());
    }

    @Test
    public void permissionRequestAnswersUnityOnce() {
        publishHealthConnect();
        UnityBridge.initialize(context);
        UnityBridge.requestPermission("HealthConnect", "OnPermission");
        answerPermissionScreen(0, "HealthConnect.OnPermission: true");

        // Drops the first answer from the log so the second call's assertion sees only its own
        // message.
        ShadowLog.clear();
        UnityBridge.requestPermission("HealthConnect", "OnPermission");
        answerPermissionScreen(-1, "HealthConnect.OnPermission: false");
    }

    @Test
    public void stepsCountSumsTheRangeAndManualEntriesOnlyInDebug() throws Exception {
        publishHealthConnect();
        // Within the queried day: 1000 recorded automatically, 234 actively recorded and 500
        // entered by hand. The 7000 record lies on the previous day and is outside the range in
        // both reads.
        healthConnect.putSteps(at("2024-05-01T08:00"), at("2024-05-01T08:30"), 1000,
                Metadata.RECORDING_METHOD_AUTOMATICALLY_RECORDED);
        healthConnect.putSteps(at("2024-05-01T12:00"), at("2024-05-01T12:10"), 234,
                Metadata.RECORDING_METHOD_ACTIVELY_RECORDED);
        healthConnect.putSteps(at("2024-05-01T13:00"), at("2024-05-01T13:05"), 500,
                Metadata.RECORDING_METHOD_MANUAL_ENTRY);
        healthConnect.putSteps(at("2024-04-30T23:00"), at("2024-04-30T23:30"), 7000,
                Metadata.RECORDING_METHOD_AUTOMATICALLY_RECORDED);

        // Before initialize the call throws on the caller's thread, and nothing is sent to Unity.
        Exception early = assertThrows(Exception.class, () -> UnityBridge.getStepsCount(
                "2024-05-01T00:00:00", "2024-05-02T00:00:00", "Game", "OnSteps", false));
        assertEquals("HealthConnectHelper not initialized.", early.getMessage());

        UnityBridge.initialize(context);
        UnityBridge.getStepsCount("2024-05-01T00:00:00", "2024-05-02T00:00:00", "Game", "OnSteps", false);
        // With the debug flag false the manual entry is left out: 1000 + 234 = 1234.
        assertEquals(Arrays.asList("Game.OnSteps: 1234"), awaitUnityMessages(1));
        UnityBridge.getStepsCount("2024-05-01T00:00:00", "2024-05-02T00:00:00", "Game", "OnSteps", true);
        // With the flag true the manual 500 counts: 1234 + 500 = 1734. The log was not cleared, so
        // this is the second message.
        assertEquals("Game.OnSteps: 1734", awaitUnityMessages(2).get(1));
        // More records than one page holds (1000): every page counts.
        for (int i = 0; i < 1001; i++) {
            // Each record lasts one second, holds one step and starts one second after the
            // previous one, so the records do not overlap and all fall on the queried day.
            Instant start = at("2024-05-03T08:00").plusSeconds(i);
            healthConnect.putSteps(start, start.plusSeconds(1), 1, Metadata.RECORDING_METHOD_AUTOMATICALLY_RECORDED);
        }
        UnityBridge.getStepsCount("2024-05-03T00:00:00", "2024-05-04T00:00:00", "Game", "OnSteps", false);
        assertEquals("Game.OnSteps: 1001", awaitUnityMessages(3).get(2));

        // A date without a time fails to parse on the caller's thread, before any background read
        // starts.
        assertThrows(DateTimeParseException.class, () -> UnityBridge.getStepsCount(
                "2024-05-01", "2024-05-02T00:00:00", "Game", "OnSteps", false));
    }

    @Test
    public void failedStepsReadCrashesNothing() throws Exception {
        // A service that is gone: every read fails.
        ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService.class,
                (IHealthConnectService) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[]{IHealthConnectService.class}, (proxy, method, args) -> {
                            // Every other binder method returns null; only the record read fails.
                            if (method.getName().equals("readRecords")) throw new RemoteException("gone");
                            return null;
                        }));
        List<Throwable> uncaught = new ArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on background threads reach this handler, which collects them instead
        // of ending the test run.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            UnityBridge.initialize(context);
            UnityBridge.getStepsCount("2024-05-01T00:00:00", "2024-05-02T00:00:00", "Game", "OnSteps", false);
            // Stops early once an uncaught exception arrives or an error is logged under
            // "UnityBridge". Otherwise it gives up after about five seconds.
            for (int i = 0; i < 500 && uncaught.isEmpty() && ShadowLog.getLogsForTag("UnityBridge").isEmpty(); i++) {
                Thread.sleep(10);
            }
        } finally {
            // Restored in finally so later tests keep the normal handler, even if a step above
            // throws.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // The failure is neither thrown nor answered: no uncaught exception and no message to
        // Unity.
        assertEquals(Arrays.asList(), uncaught);
        assertEquals(Arrays.asList(), unityMessages());
    }

    @Test
    public void privacyPolicyOpensFromTheRationaleIntent() {
        for (Intent intent : new Intent[]{
                new Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE"),
                new Intent("android.intent.action.VIEW_PERMISSION_USAGE")
                        .addCategory("android.intent.category.HEALTH_PERMISSIONS")}) {
            // Both rationale intents must resolve through the manifest; a missing intent filter
            // gives null here.
            ResolveInfo resolved = context.getPackageManager().resolveActivity(intent, 0);
            assertNotNull(resolved);
            // An activity-alias resolves with targetActivity set to the real class, while a direct
            // declaration names the class itself, so either form passes.
            assertEquals(PrivacyPolicyActivity.class.getName(), resolved.activityInfo.targetActivity != null
                    ? resolved.activityInfo.targetActivity : resolved.activityInfo.name);
        }
        PrivacyPolicyActivity activity = Robolectric.buildActivity(PrivacyPolicyActivity.class,
                new Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE")).setup().get();
        // The activity's content view holds the WebView as its first child, and the test checks
        // the page it loaded.
        ViewGroup content = activity.findViewById(android.R.id.content);
        WebView webView = (WebView) content.getChildAt(0);
        assertEquals("https://app.example/view/docs/privacy-policy.html", shadowOf(webView).getLastLoadedUrl());
    }
}
