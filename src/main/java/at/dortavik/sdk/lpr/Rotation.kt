/*
 * Converts between six orientations, their integer codes and angles in degrees. The two integer
 * orders differ: as codes LEFT is 2 and INVERT is 3, while fromDegrees counts quarter turns, where
 * 2 means INVERT and 3 means LEFT.
 */
package at.dortavik.sdk.lpr

enum class Rotation(val value: Int) {
    NONE(0), RIGHT(1), LEFT(2), INVERT(3), FLIP_HORIZONTAL(4), FLIP_VERTICAL(5);

    /**
     * The two flips have no angle and return 0, the same as NONE.
     */
    fun toDegrees(): Int {
        return when (this) {
            RIGHT -> 90
            LEFT -> 270
            INVERT -> 180
            else -> 0
        }
    }

    companion object {
        @JvmStatic
        fun fromDegrees(degrees: Int): Rotation {
            // The remainder keeps the sign, so 450 gives 1 and -90 gives -1. Angles off a right
            // angle truncate, so 135 gives 1.
            var orientation = degrees % 360 / 90
            // Wraps a negative quarter count into 1..3, so -90 gives -1, then 3, which is LEFT.
            if (orientation < 0) orientation += 4
            // Quarter turns clockwise: 1 = 90, 2 = 180, 3 = 270 degrees
            return when (orientation) {
                1 -> RIGHT
                2 -> INVERT
                3 -> LEFT
                else -> NONE
            }
        }

        /**
         * Decodes the value field, so 2 gives LEFT. Unlisted codes give NONE. It sits beside the
         * built-in valueOf(String), which looks up constant names.
         */
        @JvmStatic
        fun valueOf(value: Int): Rotation {
            return when (value) {
                1 -> RIGHT
                2 -> LEFT
                3 -> INVERT
                4 -> FLIP_HORIZONTAL
                5 -> FLIP_VERTICAL
                else -> NONE
            }
        }
    }
}
