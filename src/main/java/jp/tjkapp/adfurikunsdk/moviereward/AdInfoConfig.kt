/*
 * Holds the settings read from the "config" object of the delivery settings JSON, as plain mutable
 * properties with fixed defaults. getAdInfoConfig parses the JSON text, fills a fresh instance key
 * by key inside apply, and only then assigns it to adInfo.adInfoConfig. Every value is read
 * independently, so a missing key never affects another property.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import org.json.JSONObject

/**
 * The "config" part of the delivery settings. Each property is read from the snake_case key of its
 * name ("pre_init_num" for preInitNum) and keeps its default when the key is missing.
 */
class AdInfoConfig {
    var preInitNum = 0
    var lowSpeedInitNum = 0
    var playedPointInterval = 0L
    var generateMissingCallback = 0
    var customMaxValueLength = 0
    var customMaxKeyLength = 0
    var customMaxKeyNum = 0
    var eventLevel = 0
    var initInterval = 0L
    var loadInterval = 0L
    var vimpPixelRate = 0
    var availabilityCheck = 0
    var vimpDisplayTime = 0L
    var vimpTimerInterval = 0L
    var uiHierarchyCloseTiming = 0L
    var threshold = 0
    var adnwTimeout = 0
    var loadFailedRetryInterval = 0L
    var loadMode = 0
    var loadFailedRetryMode = 0
    var topPriorityLoadingAdNetworkKey: String? = null
    /**
     * The only non-zero default: a config without "next_load_interval" still gets 3600 here, while
     * every other number falls back to 0.
     */
    var nextLoadInterval = 3600
    var checkExpiredInterval = 0L
    var resendInterval = 0L
    var sendRetryInfo = 0
    var playErrorCheckCount = 0
    var playErrorCheckInterval = 0L
    var playErrorSuspendTime = 0L
    var checkAdView = 0
    var checkPixelCount = 0

    companion object {
        /**
         * Replaces adInfo.adInfoConfig with the config read from json. Malformed JSON throws
         * JSONException and leaves adInfo.adInfoConfig as it was.
         */
        fun getAdInfoConfig(adInfo: AdInfo, json: String) {
            val c = JSONObject(json)
            // The fallbacks are the new instance's own defaults, not adInfo's previous config, so
            // a key absent from this JSON resets its property to the class default rather than
            // keeping an earlier value.
            adInfo.adInfoConfig = AdInfoConfig().apply {
                // optInt and optLong coerce numeric strings and truncate fractions, so "5" gives 5
                // and 2.9 gives 2. A value that cannot be read as a number gives the fallback.
                preInitNum = c.optInt("pre_init_num", preInitNum)
                lowSpeedInitNum = c.optInt("low_speed_init_num", lowSpeedInitNum)
                playedPointInterval = c.optLong("played_point_interval", playedPointInterval)
                generateMissingCallback = c.optInt("generate_missing_callback", generateMissingCallback)
                customMaxValueLength = c.optInt("custom_max_value_length", customMaxValueLength)
                customMaxKeyLength = c.optInt("custom_max_key_length", customMaxKeyLength)
                customMaxKeyNum = c.optInt("custom_max_key_num", customMaxKeyNum)
                eventLevel = c.optInt("event_level", eventLevel)
                initInterval = c.optLong("init_interval", initInterval)
                loadInterval = c.optLong("load_interval", loadInterval)
                vimpPixelRate = c.optInt("vimp_pixel_rate", vimpPixelRate)
                availabilityCheck = c.optInt("availability_check", availabilityCheck)
                vimpDisplayTime = c.optLong("vimp_display_time", vimpDisplayTime)
                vimpTimerInterval = c.optLong("vimp_timer_interval", vimpTimerInterval)
                uiHierarchyCloseTiming = c.optLong("ui_hierarchy_close_timing", uiHierarchyCloseTiming)
                threshold = c.optInt("threshold", threshold)
                adnwTimeout = c.optInt("adnw_timeout", adnwTimeout)
                loadFailedRetryInterval = c.optLong("load_failed_retry_interval", loadFailedRetryInterval)
                loadMode = c.optInt("load_mode", loadMode)
                loadFailedRetryMode = c.optInt("load_failed_retry_mode", loadFailedRetryMode)
                // Uses null rather than the property as fallback, so when the key is absent the
                // property stays null.
                topPriorityLoadingAdNetworkKey = c.optString("top_priority_loading_adnetwork_key", null)
                nextLoadInterval = c.optInt("next_load_interval", nextLoadInterval)
                checkExpiredInterval = c.optLong("check_expired_interval", checkExpiredInterval)
                resendInterval = c.optLong("resend_interval", resendInterval)
                sendRetryInfo = c.optInt("send_retry_info", sendRetryInfo)
                playErrorCheckCount = c.optInt("play_error_check_count", playErrorCheckCount)
                playErrorCheckInterval = c.optLong("play_error_check_interval", playErrorCheckInterval)
                playErrorSuspendTime = c.optLong("play_error_suspend_time", playErrorSuspendTime)
                checkAdView = c.optInt("check_ad_view", checkAdView)
                checkPixelCount = c.optInt("check_pixel_count", checkPixelCount)
            }
        }
    }
}
