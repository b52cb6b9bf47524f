/*
 * Turns an ad-delivery configuration JSON string into an AdInfo that holds top-level settings, a
 * config, events and a list of per-network details, then reorders that list for delivery.
 * convertAdInfo walks the JSON keys one at a time, writes each known key into a fresh instance and
 * hands the config, events and settings values to AdInfoConfig, AdInfoEvent and AdInfoDetail. Most
 * read-only properties forward to the current adInfoConfig. calcWeightTotal fills per-region
 * weight totals. sortOnWeighting and sortOnHybrid use those totals only to choose a region,
 * falling back to "en", and then rearrange adInfoDetailArray in place. toCopy, run from init when
 * a source instance is given, copies part of another instance's state.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import java.util.Collections
import java.util.Date
import java.util.Random
import org.json.JSONException
import org.json.JSONObject

/**
 * With a non-null info, the init block at the end of the class copies its state through toCopy;
 * with null, every field keeps its declared default.
 */
class AdInfo(info: AdInfo? = null) {

    companion object {
        /**
         * Keys not named below are ignored. Some keys recover from a bad value with a local
         * default. banner_kind, config, events and settings call getInt or getString with no local
         * catch, so a bad value there ends the whole parse with null.
         */
        fun convertAdInfo(
            appId: String,
            strJSON: String?,
            isAppear: Boolean,
        ): AdInfo? {
            // Null or blank input returns null without the error report that a parse failure
            // sends.
            if (strJSON.isNullOrBlank()) {
                return null
            }

            val result = AdInfo()

            // msg is reset for every key, so only keys that set it are logged, and events,
            // settings and event_body_compression log nothing.
            var msg: String? = null
            result.appId = appId
            try {
                val jsonContent = JSONObject(strJSON)
                val keys = jsonContent.keys()

                while (keys.hasNext()) {
                    msg = null
                    when(keys.next()) {
                        "next_load_interval" -> {
                            // A non-integer value falls back to 3600. Values under 60 leave the
                            // current interval unchanged: 30 keeps the default 3600, while 120
                            // sets 120. The log shows the value actually kept.
                            val interval = try {
                                jsonContent.getInt("next_load_interval")
                            } catch (e: JSONException) {
                                3600
                            }

                            if (interval >= 60) {
                                result.nextLoadInterval = interval
                            }
                            msg = "next_load_interval[${result.nextLoadInterval}]"
                        }
                        "banner_kind" -> {
                            result.bannerKind = jsonContent.getInt("banner_kind")
                            msg = "banner_kind[${result.bannerKind}]"
                        }
                        "config" -> {
                            val config = jsonContent.getString("config")
                            // The raw config string and the result are passed together. loadMode
                            // and passiveNextLoadInterval read from adInfoConfig afterwards.
                            AdInfoConfig.getAdInfoConfig(result, config)
                            msg = "config[${result.adInfoConfig}]"
                        }
                        "events" -> {
                            val event = jsonContent.getString("events")
                            AdInfoEvent.getAdInfoEvent(appId, result, event)
                            msg = null
                        }
                        "settings" -> {
                            val setting = jsonContent.getString("settings")
                            AdInfoDetail.getAdInfoDetail(appId, result, setting, isAppear)
                            msg = null
                        }
                        "alternate" -> {
                            // A value that getString cannot read becomes an empty string.
                            result.alternate = try {
                                jsonContent.getString("alternate")
                            } catch (e: JSONException) {
                                ""
                            } ?: ""
                            msg = "alternate[${result.alternate}]"
                        }
                        "bg_color" -> {
                            result.bgColor = try {
                                jsonContent.getString("bg_color")
                            } catch (e: JSONException) {
                                "ffffff"
                            } ?: "ffffff"
                            msg = "bg_color[${result.bgColor}]"
                        }
                        "cycle_time" -> {
                            // A non-numeric cycle_time falls back to 30.
                            result.cycleTime = try {
                                jsonContent.getLong("cycle_time")
                            } catch (e: JSONException) {
                                30
                            }
                            msg = "cycle_time[${result.cycleTime}]"
                        }
                        "ta_off" -> {
                            // Only the integer 1 turns transition animation off. For example, 0 or
                            // 2 gives false, and a non-integer also gives false.
                            result.transAnimOff = try {
                                jsonContent.getInt("ta_off") == 1
                            } catch (e: JSONException) {
                                false
                            }
                            msg = "ta_off[${result.transAnimOff}]"
                        }
                        "server_time" -> {
                            // A non-numeric server_time falls back to the device's current time in
                            // milliseconds.
                            result.serverTime = try {
                                jsonContent.getLong("server_time")
                            } catch (e: JSONException) {
                                System.currentTimeMillis()
                            }
                            msg = "server_time[${result.serverTime}]"
                        }
                        "initialize_cached_data" -> {
                            // Any exception here leaves initializeCachedData at its previous
                            // value, 0 by default.
                            try {
                                val jval = jsonContent.get("initialize_cached_data")
                                result.initializeCachedData =
                                    Util.convertJSONBooleanToInt(jval, 0, 1, 0)
                            } catch (e: Exception) {
                            }
                            msg = "initialize_cached_data[${result.initializeCachedData}]"
                        }
                        "delivery_weight_mode" -> {
                            // A non-integer mode falls back to the WATERFALL value before fromInt
                            // maps it.
                            val mode = try {
                                jsonContent.getInt("delivery_weight_mode")
                            } catch (e: JSONException) {
                                DeliveryWeightMode.WATERFALL.value
                            }
                            result.deliveryWeightMode = DeliveryWeightMode.fromInt(mode)
                            msg = "delivery_weight_mode[${result.deliveryWeightMode.name}]"
                        }
                        "hybrid_weight_ratio" -> {
                            // With the defaults of ratio 0 and waterfall 100,
                            // deliveryWeightModeForHybrid draws from 0..99 and never picks RANDOM,
                            // because no draw is below 0.
                            result.hybridRatio = try {
                                jsonContent.getLong("hybrid_weight_ratio")
                            } catch (e: JSONException) {
                                0
                            }
                            msg = "hybrid_ratio[${result.hybridRatio}]"
                        }
                        "hybrid_weight_waterfall" -> {
                            result.hybridWaterFall = try {
                                jsonContent.getLong("hybrid_weight_waterfall")
                            } catch (e: JSONException) {
                                100
                            }
                            msg = "hybrid_water_fall[${result.hybridWaterFall}]"
                        }
                        "rotation_interval" -> {
                            result.rotationInterval = try {
                                jsonContent.getInt("rotation_interval")
                            } catch (e: JSONException) {
                                60
                            }
                            msg = "rotation_interval[${result.rotationInterval}]"
                        }
                        "event_body_compression" -> {
                            // This key is read only when isAppear is false, and any value other
                            // than 1 stores 0.
                            if (!isAppear) {
                                result.eventBodyCompression = try {
                                    if (jsonContent.getInt("event_body_compression") == 1) {
                                        1
                                    } else {
                                        0
                                    }
                                } catch (e: JSONException) {
                                    0
                                }
                            }
                            msg = null
                        }
                        "debug_force_stop" -> {
                            // optInt yields 0 when the value is not a number.
                            result.debugForceStop = jsonContent.optInt("debug_force_stop")
                            msg = "debug_force_stop[${result.debugForceStop}]"
                        }
                        "test_mode_force_stop" -> {
                            result.testModeForceStop = jsonContent.optInt("test_mode_force_stop")
                            msg = "testModeForceStop[${result.testModeForceStop}]"
                        }
                    }
                    msg?.apply {
                        LogUtil.detail_i("adfurikun", this)
                    }
                    // This check runs after every key, not once at the end. Once the config key
                    // has made loadMode 2, every later iteration, including the config iteration
                    // itself, resets nextLoadInterval to the config value. Any next_load_interval
                    // value is therefore overridden, whichever order the keys arrive in.
                    if (2 == result.loadMode) {
                            result.nextLoadInterval = result.passiveNextLoadInterval // ロードモード2ではconfigのnext_load_intervalを使う
                    }
                }
            } catch (e: JSONException) {
                LogUtil.debug_e("adfurikun", "JSONException")
                LogUtil.debug_e("adfurikun", e)
                AdfurikunEventTracker.sendSevereError(
                    null,
                    e.localizedMessage,
                    null,
                    appId
                )
                return null
            }
            return result
        }
    }

    var appId: String? = null

    /**
     * Starts at 0, so isOverExpiration is true until setExpirationMs stores a time in the future.
     */
    private var expirationMs: Long = 0

    var cycleTime: Long = 30

    var bannerKind = -1

    var nextLoadInterval: Int = 3600

    var bgColor = "ffffff"

    /**
     * Each single call locks the list. The clear-then-addAll steps in toCopy and the sort methods
     * are separate calls.
     */
    var adInfoDetailArray: MutableList<AdInfoDetail> =
        Collections.synchronizedList(mutableListOf<AdInfoDetail>())

    /**
     * toCopy replaces this map with a new HashMap instead of clearing it, so any other holder of
     * the old map keeps the old contents.
     */
    var adInfoEventMap = HashMap<String, AdInfoEvent>()

    var rotationInterval = 60

    /**
     * 現在有効な設定
     */
    var adInfoConfig = AdInfoConfig()

    var alternate = ""

    var transAnimOff = false

    var serverTime: Long = 0

    /**
     * 有効期限を過ぎたか
     */
    val isOverExpiration: Boolean
        get() = Date().time >= expirationMs

    /**
     * delivery weight mode
     */
    var deliveryWeightMode = DeliveryWeightMode.WATERFALL

    /**
     * hybrid mode random ratio
     * @see deliveryWeightModeForHybrid
     */
    var hybridRatio = 0L

    /**
     * hybrid mode water fall ratio
     */
    var hybridWaterFall: Long = 100L

    /**
     * 新しい値を決定し、戻り値として返す。hybridRatioは変化しない
     * @return hybrid mode delivery weight mode
     */
    val deliveryWeightModeForHybrid: DeliveryWeightMode
        get() {
            // The bound is waterfall plus ratio. For example, waterfall 100 and ratio 25 give a
            // draw in 0..124, so RANDOM is chosen for draws 0..24, which is 20% of the time.
            // nextInt rejects a bound of zero or less, so such a bound draws 0: with both weights
            // zero that gives WATERFALL.
            val denominator =
                (hybridWaterFall + hybridRatio).toInt()
            val number = if (denominator > 0) Random().nextInt(denominator) else 0
            return if (number < hybridRatio) {
                DeliveryWeightMode.RANDOM
            } else {
                DeliveryWeightMode.WATERFALL
            }
        }

    /**
     * [国コード:重み合計] の Map
     */
    private val weightTotals = HashMap<String, Int>()

    var eventBodyCompression = 0

    var initializeCachedData = 0

    var testModeForceStop = 0

    var debugForceStop = 0

    /**
     * isOverExpiration compares the current time in milliseconds against this value.
     */
    fun setExpirationMs(expirationMs: Long) {
        this.expirationMs = expirationMs
    }

    /**
     * 指定リストの順序に従い並び替える
     */
    private fun compareByOrderList(
        list: List<String>,
        obj0: AdInfoDetail,
        obj1: AdInfoDetail,
    ): Int {
        // indexOf returns -1 for keys missing from the list, so unlisted networks sort before
        // every listed one. For example, list [a, b] with details c, b, a sorts to c, a, b, and
        // sortedWith keeps unlisted networks in their existing order.
        val index1 = list.indexOf(obj0.adNetworkKey)
        val index2 = list.indexOf(obj1.adNetworkKey)
        return if (index1 > index2) {
            1
        } else if (index1 == index2) {
            0
        } else {
            -1
        }
    }

    /**
     * 重み付けに従い並び替える(重みが大きいほど前)
     */
    private fun compareByWeight(
        region: String,
        obj0: AdInfoDetail,
        obj1: AdInfoDetail,
    ): Int {
        // The caller picks a single region key. For example, weights 5 and 3 return -1, so 5 comes
        // first, and equal weights return 0, so the stable sort keeps their existing order.
        val weight1 = obj0.weight?.get(region)
        val weight2 = obj1.weight?.get(region)
        // A higher weight sorts first. A detail that has a weight for the region sorts before one
        // that has none; two without one are equal.
        if (weight1 == null || weight2 == null) {
            if (weight2 != null) {
                return 1
            } else if (weight1 == null) {
                return 0
            }
        } else {
            if (weight1 == weight2) {
                return 0
            } else if (weight1 < weight2) {
                return 1
            }
        }
        return -1
    }

    /**
     * 国ごと重みの合計を計算する
     */
    fun calcWeightTotal() {
        // Adds each detail's weight under each of its region keys to weightTotals without clearing
        // it first, so a second call adds onto the earlier totals. For example, details {jp:10,
        // en:5} and {jp:20} give jp 30 and en 5. The sort methods use only which keys are present,
        // to choose the region.
        adInfoDetailArray.forEach { detail ->
            detail.weight?.let { weightMap ->
                weightMap.keys.forEach { key ->
                    try {
                        val weight = detail.weight?.get(key)
                        if (weight != null) {
                            val sumWeight: Int =
                                if (weightTotals.containsKey(key)) {
                                    weight + (weightTotals[key] ?: 0)
                                } else {
                                    weight
                                }
                            weightTotals[key] = sumWeight
                        }
                    } catch (e: Exception) {
                        // A failure for one key is printed and skipped, and the remaining keys and
                        // details are still summed.
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * These read-only properties forward to the current adInfoConfig, so assigning a new config
     * changes all of them at once.
     */
    val preInitNum: Int
        get() = adInfoConfig.preInitNum

    // 初期化高負荷時処理数
    val prepareMaxNum: Int
        get() = adInfoConfig.lowSpeedInitNum

    /**
     * Details are split by their deliveryWeightMode entry for the region. A detail with no entry,
     * or an entry that is neither mode, lands in neither list and is dropped when
     * adInfoDetailArray is rebuilt.
     */
    fun sortOnHybrid() {
        try {
            var region: String = Util.getCountryCodeFromRegion()
            // If no detail has a weight for the device's country, or calcWeightTotal has not run,
            // the "en" entries are used.
            if (!weightTotals.containsKey(region)) region = "en"
            // The mode is drawn once per call and only decides which group goes first in the
            // rebuilt list.
            val mode = deliveryWeightModeForHybrid
            // クランプモードと重み付けモードの広告に分ける
            val clampList = ArrayList<AdInfoDetail>()
            adInfoDetailArray.forEach { detail ->
                if (detail.deliveryWeightMode[region] == DeliveryWeightMode.WATERFALL) {
                    clampList.add(detail)
                }
            }
            val weightList = ArrayList<AdInfoDetail>()
            adInfoDetailArray.forEach { detail ->
                if (detail.deliveryWeightMode[region] == DeliveryWeightMode.RANDOM) {
                    weightList.add(detail)
                }
            }
            // 同じ広告ネットワークの重みを変換したリストがあれば差し替える
            val ascending = Util.convertSameAdNetworkWeight(clampList)
            if (ascending.size > 0) {
                clampList.clear()
                clampList.addAll(ascending)
            }

            // 重み付けをランダムな値を用いて入れ替える
            val selector = RandomWeightSelector()
            // Details without a weight for the region are never added to the selector, so they
            // also drop out of the rebuilt list.
            weightList.forEach { detail ->
                val weight = detail.weight
                if (weight != null) {
                    weight[region]?.let { weight ->
                        selector.add(detail.adNetworkKey, weight, detail)
                    }
                }
            }

            weightList.clear()
            if (selector.entityCount > 0) {
                // Only entities whose userdata is an AdInfoDetail are kept, in the order
                // sortedList returns.
                selector.sortedList().forEach { entity ->
                    if (entity.userdata is AdInfoDetail) {
                        weightList.add(entity.userdata)
                    }
                }
            }

            // 取得したリストを結合する
            adInfoDetailArray.clear()
            // WATERFALL puts the waterfall group before the weighted group, and RANDOM reverses
            // that order.
            if (mode == DeliveryWeightMode.WATERFALL) {
                adInfoDetailArray.addAll(clampList)
                adInfoDetailArray.addAll(weightList)
            } else {
                adInfoDetailArray.addAll(weightList)
                adInfoDetailArray.addAll(clampList)
            }
        } catch (e: JSONException) {
        }
    }

    val playedPointInterval: Long
        get() = adInfoConfig.playedPointInterval

    val generateMissingCallback: Int
        get() = adInfoConfig.generateMissingCallback

    val customMaxValueLength: Int
        get() = adInfoConfig.customMaxValueLength

    val customMaxKeyLength: Int
        get() = adInfoConfig.customMaxKeyLength

    val customMaxKeyNum: Int
        get() = adInfoConfig.customMaxKeyNum

    val eventLevel: Int
        get() = adInfoConfig.eventLevel

    val initInterval: Long
        get() = adInfoConfig.initInterval

    val loadInterval: Long
        get() = adInfoConfig.loadInterval

    val vimpPixelRate: Int
        get() = adInfoConfig.vimpPixelRate

    val availabilityCheck: Int
        get() = adInfoConfig.availabilityCheck

    val vimpDisplayTime: Long
        get() = adInfoConfig.vimpDisplayTime

    val vimpTimerInterval: Long
        get() = adInfoConfig.vimpTimerInterval

    val uiHierarchyCloseTiming: Long
        get() = adInfoConfig.uiHierarchyCloseTiming

    val threshold: Int
        get() = adInfoConfig.threshold

    val adnwTimeout: Int
        get() = adInfoConfig.adnwTimeout

    val loadFailedRetryInterval: Long
        get() = adInfoConfig.loadFailedRetryInterval

    val loadMode: Int
        get() = adInfoConfig.loadMode

    val loadFailedRetryMode: Int
        get() = adInfoConfig.loadFailedRetryMode

    /**
     * A null key in the config reads as an empty string.
     */
    val topPriorityLoadingAdNetworkKey: String
        get() = adInfoConfig.topPriorityLoadingAdNetworkKey ?: ""

    /**
     * Used by convertAdInfo to override nextLoadInterval when loadMode is 2.
     */
    val passiveNextLoadInterval: Int
        get() = adInfoConfig.nextLoadInterval

    val checkExpiredInterval: Long
        get() = adInfoConfig.checkExpiredInterval

    val resendInterval: Long
        get() = adInfoConfig.resendInterval

    val sendRetryInfo: Int
        get() = adInfoConfig.sendRetryInfo

    val playErrorCheckCount: Int
        get() = adInfoConfig.playErrorCheckCount

    val playErrorCheckInterval: Long
        get() = adInfoConfig.playErrorCheckInterval

    val playErrorSuspendTime: Long
        get() = adInfoConfig.playErrorSuspendTime

    val checkAdView: Int
        get() = adInfoConfig.checkAdView

    val checkPixelCount: Int
        get() = adInfoConfig.checkPixelCount

    /**
     * Copies only expiration, cycle time, banner kind, background colour, animation flag, details,
     * events and weight totals. appId, nextLoadInterval, adInfoConfig, alternate, serverTime and
     * the hybrid and delivery fields keep this instance's values. The detail list receives the
     * same AdInfoDetail objects as the source.
     */
    fun toCopy(adInfo: AdInfo) {
        expirationMs = adInfo.expirationMs
        cycleTime = adInfo.cycleTime
        bannerKind = adInfo.bannerKind
        bgColor = adInfo.bgColor
        transAnimOff = adInfo.transAnimOff

        adInfoDetailArray.clear()
        adInfoDetailArray.addAll(adInfo.adInfoDetailArray)

        adInfoEventMap = HashMap()
        adInfoEventMap.putAll(adInfo.adInfoEventMap)

        // An empty source leaves this instance's existing totals in place instead of clearing
        // them.
        if (adInfo.weightTotals.isNotEmpty()) {
            weightTotals.clear()
            weightTotals.putAll(adInfo.weightTotals)
        }
    }

    /**
     * On a test device with a non-empty order list for appID, the list is sorted by that order,
     * logged, and the method returns without weight sorting. Otherwise details are sorted by
     * weight for the chosen region. Any exception is swallowed, and an exception raised before the
     * clear leaves the list unchanged.
     */
    fun sortOnWeighting(appID: String?) {
        try {
            if (AdfurikunSdk.isTestDevice()) {
                val orderList = AdfurikunSdk.getOrderAdNetworkList(appID)
                if (orderList != null && orderList.isNotEmpty()) {
                    // sortedWith builds a new list. Clearing and refilling adInfoDetailArray keeps
                    // the same list object, so anyone holding it sees the new order.
                    val sorted = adInfoDetailArray
                        .sortedWith(Comparator { obj0, obj1 ->
                            compareByOrderList(
                                orderList,
                                obj0,
                                obj1
                            )
                        })
                    adInfoDetailArray.clear()
                    adInfoDetailArray.addAll(sorted)
                    LogUtil.debug_i(
                        "adfurikun",
                        "---------------------------------------------------------"
                    )
                    LogUtil.debug_i(
                        "adfurikun",
                        "Test Mode Order " + AdfurikunSdk.getAdTypeName(bannerKind) + " adfurikun_appkey : " + appID
                    )
                    for (detail in adInfoDetailArray) {
                        LogUtil.debug_i(
                            "adfurikun",
                            "adnetwork_key : " + detail.adNetworkKey
                        )
                    }
                    LogUtil.debug_i(
                        "adfurikun",
                        "---------------------------------------------------------"
                    )
                    return
                }
            }
            // A country missing from weightTotals falls back to "en". For example, a device
            // country with no weights compares the details' "en" weights instead.
            var region: String = Util.getCountryCodeFromRegion()
            if (!weightTotals.containsKey(region)) region = "en"
            val sorted = adInfoDetailArray
                .sortedWith(Comparator { obj0, obj1 -> compareByWeight(region, obj0, obj1) })
            adInfoDetailArray.clear()
            adInfoDetailArray.addAll(sorted)
        } catch (e: Exception) {
        }
    }

    /**
     * This block sits after every property initializer, so all fields exist before toCopy
     * overwrites them.
     */
    init {
        if (info != null) { toCopy(info) }
    }
}
