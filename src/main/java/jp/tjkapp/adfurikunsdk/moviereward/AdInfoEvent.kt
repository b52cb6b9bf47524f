package jp.tjkapp.adfurikunsdk.moviereward

import org.json.JSONObject

/**
 * One event of the delivery settings: its name and its parameters as the JSON gives them.
 */
class AdInfoEvent(val name: String, val params: JSONObject) {
    companion object {
        /**
         * "events" is an object with one key per event name. Each event goes into
         * adInfo.adInfoEventMap under its name. Malformed JSON throws JSONException.
         */
        fun getAdInfoEvent(appId: String, adInfo: AdInfo, json: String) {
            val events = JSONObject(json)
            events.keys().forEach { name ->
                adInfo.adInfoEventMap[name] = AdInfoEvent(name, events.getJSONObject(name))
            }
            LogUtil.detail_i("adfurikun", "events[$appId: ${adInfo.adInfoEventMap.keys}]")
        }
    }
}
