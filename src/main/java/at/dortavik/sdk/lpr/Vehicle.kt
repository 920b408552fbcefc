/*
 * Lists vehicle categories, each with an integer code. No constant has code 13.
 */
package at.dortavik.sdk.lpr

enum class Vehicle(val value: Int) {
    UNKNOWN(0), PRIVATE(1), TAXI(2), EXPORT(3), TRANSPORT(4), LEARNER(5), SCHOOL(6), BUS(7), POLICE(8), MILITARY(9), DEALER(10), MOTORBIKE(11), COMMERCIAL(12), CLASSIC(14), TRANSFER(15);

    companion object {
        /**
         * Decodes a code back to its constant. 0, 13, negative codes and any other unlisted code
         * give UNKNOWN.
         */
        @JvmStatic
        fun valueOf(value: Int): Vehicle {
            return when (value) {
                1 -> PRIVATE
                2 -> TAXI
                3 -> EXPORT
                4 -> TRANSPORT
                5 -> LEARNER
                6 -> SCHOOL
                7 -> BUS
                8 -> POLICE
                9 -> MILITARY
                10 -> DEALER
                11 -> MOTORBIKE
                12 -> COMMERCIAL
                14 -> CLASSIC
                15 -> TRANSFER
                else -> UNKNOWN
            }
        }
    }
}
