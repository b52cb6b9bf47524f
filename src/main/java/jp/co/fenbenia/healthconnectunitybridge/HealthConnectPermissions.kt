/*
 * Defines the one permission set, read access to steps, that the helper checks and the activity
 * requests.
 */
package jp.co.fenbenia.healthconnectunitybridge

import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.StepsRecord

object HealthConnectPermissions {
    val permissions = setOf(
        HealthPermission.getReadPermission(StepsRecord::class)
    )
}
