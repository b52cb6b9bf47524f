/*
 * Asks for the Health Connect permissions as soon as it is created, passes whether all were
 * granted to the callback in PermissionResultCallbackHolder, then closes.
 */
package jp.co.fenbenia.healthconnectunitybridge

import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.FragmentActivity
import androidx.health.connect.client.PermissionController

class PermissionRequestActivity : FragmentActivity() {
    private var permissionLauncher: ActivityResultLauncher<Array<String>>? = null
    private val permissions = HealthConnectPermissions.permissions
    private val requestPermissionActivityContract = PermissionController.createRequestPermissionResultContract()
    /**
     * Registered as a field initializer so it exists before the activity starts, as
     * registerForActivityResult requires; a partial grant reports false.
     */
    private val requestPermissions = registerForActivityResult(requestPermissionActivityContract) { granted ->
        val isGranted = granted.containsAll(permissions)
        PermissionResultCallbackHolder.callback?.onPermissionResult(isGranted)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.requestPermissions.launch(permissions)
    }
}
