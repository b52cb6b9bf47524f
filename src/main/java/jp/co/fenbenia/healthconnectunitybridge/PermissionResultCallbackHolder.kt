/*
 * Process-wide slot for the listener; with none set, results are dropped.
 */
package jp.co.fenbenia.healthconnectunitybridge

object PermissionResultCallbackHolder {
    var callback: PermissionResultCallback? = null
}
