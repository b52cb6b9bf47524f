package jp.tjkapp.adfurikunsdk.moviereward

import java.util.Locale

object Util {
    /**
     * A JSON flag given as true/false, 1/0 or their text: true gives [trueValue], false gives
     * [falseValue], anything else [defaultValue].
     */
    fun convertJSONBooleanToInt(value: Any?, defaultValue: Int, trueValue: Int, falseValue: Int): Int =
        when (value?.toString()?.lowercase(Locale.ROOT)) {
            "true", "1" -> trueValue
            "false", "0" -> falseValue
            else -> defaultValue
        }

    /**
     * The device's region as a lower-case country code, the key of the weights by region
     * ("jp" for Japan).
     */
    fun getCountryCodeFromRegion(): String = Locale.getDefault().country.lowercase(Locale.ROOT)

    /**
     * Where one ad network has several details in a waterfall, they are tried one after another:
     * each network's details move up to its first place, keeping their order. Empty when every
     * network has one detail, so that the waterfall stays as it is.
     */
    fun convertSameAdNetworkWeight(details: List<AdInfoDetail>): List<AdInfoDetail> {
        val byNetwork = details.groupBy { it.adNetworkKey }
        return if (byNetwork.size == details.size) emptyList() else byNetwork.values.flatten()
    }
}
