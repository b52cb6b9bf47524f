/*
 * Wraps a Health Connect client for step data: it checks the step-read permission set, starts
 * PermissionRequestService to ask for it, and sums step records over a local time range.
 * getStepsCount reads every page through getStepsRecords and skips manual entries unless debug is
 * on. The suspend methods need a coroutine, while the SDK-status check needs no instance.
 */
package jp.co.fenbenia.healthconnectunitybridge

import android.content.Context
import android.content.Intent
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.JvmStatic

class HealthConnectHelper(private val context: Context) {
    private val healthConnectClient: HealthConnectClient = HealthConnectClient.getOrCreate(context)

    /**
     * True only when every permission in HealthConnectPermissions.permissions is granted; extra
     * granted permissions don't matter.
     */
    suspend fun isGrantedAllPermission(): Boolean {
        val granted = healthConnectClient.permissionController.getGrantedPermissions()
        return granted.containsAll(HealthConnectPermissions.permissions)
    }

    /**
     * Unlike requestPermission, this starts the service only when a permission is missing. The
     * outcome arrives later through PermissionResultCallbackHolder, not as a return value.
     */
    suspend fun checkPermissionsAndRun() {
        val granted = healthConnectClient.permissionController.getGrantedPermissions()
        if (!granted.containsAll(HealthConnectPermissions.permissions)) {
            val serviceIntent = Intent(context, PermissionRequestService::class.java)
            context.startService(serviceIntent)
        }
    }

    fun requestPermission() {
        val serviceIntent = Intent(context, PermissionRequestService::class.java)
        context.startService(serviceIntent)
    }

    /**
     * Example: records of 100 (sensor) and 50 (manual entry) give 100, or 150 with isDebug true;
     * no records gives 0.
     */
    suspend fun getStepsCount(startTime: LocalDateTime, endTime: LocalDateTime, isDebug: Boolean = false) : Long {
        val recordList = getStepsRecords(startTime, endTime)
        var steps = 0L
        recordList.forEach{
            // Manually entered steps are only counted in debug mode
            if (isDebug || it.metadata.recordingMethod != Metadata.RECORDING_METHOD_MANUAL_ENTRY) {
                steps += it.count
            }
        }
        return steps
    }

    private suspend fun getStepsRecords(start: LocalDateTime, end: LocalDateTime) : List<StepsRecord> {
        // One offset, taken now, converts both ends, so a range crossing a daylight-saving change
        // is off by an hour at one end.
        val offset = ZoneOffset.systemDefault().rules.getOffset(Instant.now())
        val startTimeInstant = start.toInstant(offset)
        val endTimeInstant = end.toInstant(offset)

        // The read runs on Dispatchers.IO, so callers may suspend from the main thread. A response
        // holds one page of records; its page token asks for the next one until none is left.
        return withContext(Dispatchers.IO) {
            val records = ArrayList<StepsRecord>()
            var pageToken: String? = null
            do {
                val request = ReadRecordsRequest(
                    recordType = StepsRecord::class,
                    timeRangeFilter = TimeRangeFilter.between(startTimeInstant, endTimeInstant),
                    pageToken = pageToken
                )
                val response = healthConnectClient.readRecords(request)
                records.addAll(response.records)
                pageToken = response.pageToken
            } while (pageToken != null)
            records
        }
    }

    companion object {
        /**
         * Exposed as a Java static so availability can be checked before a helper is built.
         */
        @JvmStatic
        fun getHealthConnectSDKStatus(context: Context) : Int {
            return  HealthConnectClient.getSdkStatus(context)
        }
    }
}
