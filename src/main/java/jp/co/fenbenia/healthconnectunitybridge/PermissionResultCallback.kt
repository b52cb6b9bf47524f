/*
 * Single-method listener that receives true only when all requested permissions were granted.
 */
package jp.co.fenbenia.healthconnectunitybridge

fun interface PermissionResultCallback {
    fun onPermissionResult(granted: Boolean)
}
