package jp.tjkapp.adfurikunsdk.moviereward

/**
 * How ad networks are ordered: in their fixed waterfall order, or drawn at random by weight.
 * [value] is the number that the delivery settings JSON uses.
 */
enum class DeliveryWeightMode(val value: Int) {
    WATERFALL(1),
    RANDOM(2);

    companion object {
        /**
         * An unknown number gives WATERFALL.
         */
        fun fromInt(value: Int): DeliveryWeightMode =
            values().firstOrNull { it.value == value } ?: WATERFALL
    }
}
