/*
 * Lets a non-activity context open PermissionRequestActivity: each start launches the activity in
 * a new task, then the service stops itself.
 */
package jp.co.fenbenia.healthconnectunitybridge

import android.app.Service
import android.content.Intent
import android.os.IBinder

class PermissionRequestService : Service() {

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // パーミッション要求アクティビティを起動
        val activityIntent = Intent(this, PermissionRequestActivity::class.java)
        // Needed because a service has no task of its own to start an activity in.
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(activityIntent)
        // The relay is done, so the service stops.
        stopSelf(startId)

        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }
}
