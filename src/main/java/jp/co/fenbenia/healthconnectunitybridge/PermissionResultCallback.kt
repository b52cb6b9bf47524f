package jp.co.fenbenia.healthconnectunitybridge

interface PermissionResultCallback {
    /**
     * granted is true only when all required permissions were granted.
     */
    fun onPermissionResult(granted: Boolean)
}
