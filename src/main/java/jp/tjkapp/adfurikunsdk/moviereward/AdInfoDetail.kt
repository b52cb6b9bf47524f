package jp.tjkapp.adfurikunsdk.moviereward

import org.json.JSONArray

/**
 * One ad network's entry in the delivery settings, with its weight and delivery mode by region.
 */
class AdInfoDetail {
    var adNetworkKey: String = ""

    /**
     * [region code: weight], null when the entry gives no weights.
     */
    var weight: HashMap<String, Int>? = null

    /**
     * [region code: mode]. A region without an entry has no mode.
     */
    val deliveryWeightMode = HashMap<String, DeliveryWeightMode>()

    companion object {
        /**
         * "settings" is an array of entries such as
         * {"adnetwork_key":"6000","weight":{"jp":3,"en":1},"delivery_weight_mode":{"jp":1}}, each
         * appended to adInfo.adInfoDetailArray in order. isAppear does not change what is read.
         * Malformed JSON throws JSONException.
         */
        fun getAdInfoDetail(appId: String, adInfo: AdInfo, json: String, isAppear: Boolean) {
            val settings = JSONArray(json)
            for (i in 0 until settings.length()) {
                val setting = settings.getJSONObject(i)
                val detail = AdInfoDetail()
                detail.adNetworkKey = setting.getString("adnetwork_key")
                setting.optJSONObject("weight")?.let { weights ->
                    detail.weight = HashMap<String, Int>().apply {
                        weights.keys().forEach { region -> put(region, weights.getInt(region)) }
                    }
                }
                setting.optJSONObject("delivery_weight_mode")?.let { modes ->
                    modes.keys().forEach { region ->
                        detail.deliveryWeightMode[region] = DeliveryWeightMode.fromInt(modes.getInt(region))
                    }
                }
                adInfo.adInfoDetailArray.add(detail)
                LogUtil.detail_i("adfurikun", "adnetwork_key[$appId: ${detail.adNetworkKey}] appear[$isAppear]")
            }
        }
    }
}
