/*
 * Forwards to android.util.Log: detail_i at info, debug_i at debug, and both debug_e overloads at
 * error, the Throwable one with its stack trace.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.util.Log

object LogUtil {
    fun detail_i(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun debug_i(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun debug_e(tag: String, message: String) {
        Log.e(tag, message)
    }

    fun debug_e(tag: String, e: Throwable) {
        Log.e(tag, e.toString(), e)
    }
}
