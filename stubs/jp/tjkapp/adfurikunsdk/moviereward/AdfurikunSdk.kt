package jp.tjkapp.adfurikunsdk.moviereward

/**
 * Stand-in for the ad service's SDK facade, which is not here. It answers the calls that AdInfo
 * makes: the device is not a test device and no app has an order list until a caller sets them.
 */
object AdfurikunSdk {
    var testDevice = false
    val orderAdNetworkLists = HashMap<String, List<String>>()

    fun isTestDevice(): Boolean = testDevice

    fun getOrderAdNetworkList(appId: String?): List<String>? = orderAdNetworkLists[appId]

    fun getAdTypeName(adType: Int): String = "ad type $adType"
}
