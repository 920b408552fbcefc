/*
 * Names plate sizes by integer value and converts an integer back into its type.
 */
package at.dortavik.sdk.lpr

enum class PlateType(val value: Int) {

    UNKNOWN(0),
    SMALL(1),
    MEDIUM(2),
    LONG(3)

    ;

    companion object {

        @JvmStatic
        fun valueOf(value: Int): PlateType {
            // The mapping is written out by hand. Values outside 1 to 3, such as 0, 4 or -1, all
            // give UNKNOWN.
            return when (value) {
                1 -> SMALL
                2 -> MEDIUM
                3 -> LONG
                else -> UNKNOWN
            }
        }

    }

}
