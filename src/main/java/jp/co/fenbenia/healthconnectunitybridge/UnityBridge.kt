/*
 * Exposes static entry points that Unity calls through Java to check Health Connect availability,
 * send the user to the store for a provider update, request permissions and read step counts.
 * initialize must run first, on Android O or later, because it stores the shared helper that the
 * permission and step calls use. Results return to Unity as strings through UnitySendMessage,
 * addressed to a named object and method, rather than as return values.
 */
package jp.co.fenbenia.healthconnectunitybridge

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.health.connect.client.HealthConnectClient
import com.unity3d.player.UnityPlayer
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

object UnityBridge {
    private lateinit var healthConnectHelper: HealthConnectHelper
    /**
     * True only on API 26 or later once initialize has stored the helper, so callers can check
     * before touching the lateinit property.
     */
    private fun isValid(): Boolean {
        return if (isSupportPlugin()) {
            ::healthConnectHelper.isInitialized
        } else {
            false
        }
    }
    private fun isSupportPlugin(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    }

    @JvmStatic
    fun getHealthConnectSDKStatus(context: Context): Int {
        return HealthConnectHelper.getHealthConnectSDKStatus(context)
    }
    @JvmStatic
    @Throws(Exception::class)
    fun redirectPackageInstall(context: Context) {
        // The store redirect is only allowed when the SDK reports that the provider needs an
        // update; any other status throws.
        if(HealthConnectHelper.getHealthConnectSDKStatus(context) != HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED){
            throw Exception("Can not redirect Package Install")
        }
        val uriString = "market://details?id=com.google.android.apps.healthdata"
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setPackage("com.android.vending")
            data = Uri.parse(uriString)
            putExtra("overlay", true)
            putExtra("callerId", context.packageName)
        }
        context.startActivity(intent)
    }

    @JvmStatic
    fun initialize(context: Context) {
        if (!isSupportPlugin()) {
            return
        }
        healthConnectHelper = HealthConnectHelper(context)
    }
    @JvmStatic
    @Throws(InterruptedException::class)
    fun isGrantedAllPermission(): Boolean {
        if (!isValid()) {
            return false
        }
        // Blocks the calling thread until the helper's suspend check finishes, so the answer can
        // go back to Unity synchronously.
        return runBlocking {
            healthConnectHelper.isGrantedAllPermission()
        }
    }
    @JvmStatic
    fun requestPermission(targetName: String, targetMethod: String) {
        // The callback clears itself before sending, so each request delivers at most one result,
        // and a new request replaces any pending callback.
        PermissionResultCallbackHolder.callback = PermissionResultCallback { given ->
            PermissionResultCallbackHolder.callback = null
            UnityPlayer.UnitySendMessage(targetName, targetMethod, given.toString())
        }
        healthConnectHelper.requestPermission()
    }

    @JvmStatic
    @Throws(Exception::class)
    fun getStepsCount(
        startTime: String,
        endTime: String,
        targetName: String,
        targetMethod: String,
        isDebug: Boolean = false
    ) {
        if (!isValid()) {
            throw Exception("HealthConnectHelper not initialized.")
        }
        // Both times must be ISO local date-times in the form yyyy-MM-ddTHH:mm:ss; a malformed
        // string throws here, before any read starts.
        val startTimeDateTime = LocalDateTime.parse(startTime)
        val endTimeDateTime = LocalDateTime.parse(endTime)
        // The count reaches Unity later as a decimal string, not as a return value. A failed read
        // is logged and sends nothing, so it neither crashes the app nor reaches Unity as a count.
        GlobalScope.launch(CoroutineExceptionHandler { _, e -> Log.e("UnityBridge", "getStepsCount failed", e) }) {
            val stepsCount = healthConnectHelper.getStepsCount(
                startTimeDateTime,
                endTimeDateTime,
                isDebug
            )
            UnityPlayer.UnitySendMessage(targetName, targetMethod, stepsCount.toString())
        }
    }
}
