package jp.tjkapp.adfurikunsdk.moviereward

import android.util.Log

/**
 * Stand-in for the ad service's error reporting, which is not here: a severe error is only written
 * to the log under the tag "AdfurikunEventTracker".
 */
object AdfurikunEventTracker {
    fun sendSevereError(adNetworkKey: String?, message: String?, detail: String?, appId: String?) {
        Log.e("AdfurikunEventTracker", "severe error app[$appId] adnetwork[$adNetworkKey] $message $detail")
    }
}
