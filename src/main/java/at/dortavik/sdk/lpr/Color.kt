/*
 * Maps the engine's integer colour codes 0 to 7 onto enum constants and turns each one into a
 * 24-bit RGB integer or a CSS hex string.
 */
package at.dortavik.sdk.lpr

/**
 * Representation of a recognised colour (as an integer value) where the predefined colours are:<br>
 * BLACK(0), GREY(1), WHITE(2), BLUE(3), GREEN(4), RED(5), ORANGE(6), YELLOW(7)
 *
 */
enum class Color(val value: Int) {
    BLACK(0),
    GREY(1),
    WHITE(2),
    BLUE(3),
    GREEN(4),
    RED(5),
    ORANGE(6),
    YELLOW(7);

    /**
     * Returns the colour as 0xRRGGBB with no alpha byte, so ORANGE gives 0xFFA500; callers that
     * need an opaque ARGB value must add the alpha themselves.
     */
    fun rgb(): Int {
        return when (this) {
            BLACK -> 0x000000
            GREY -> 0x808080
            WHITE -> 0xFFFFFF
            BLUE -> 0x0000FF
            GREEN -> 0x00FF00
            RED -> 0xFF0000
            ORANGE -> 0xFFA500
            YELLOW -> 0xFFFF00
        }
    }

    /**
     * Gives the same values as rgb, written as "#RRGGBB" text; keep the two tables in step when
     * changing a colour.
     */
    fun css(): String {
        return when (this) {
            BLACK -> "#000000"
            GREY -> "#808080"
            WHITE -> "#FFFFFF"
            BLUE -> "#0000FF"
            GREEN -> "#00FF00"
            RED -> "#FF0000"
            ORANGE -> "#FFA500"
            YELLOW -> "#FFFF00"
        }
    }

    companion object {
        @JvmStatic
        fun valueOf(value: Int): Color {
            // Any code outside 1 to 7, such as 0, -1 or 8, falls through to BLACK, so an unknown
            // code cannot be told apart from real black.
            return when (value) {
                1 -> GREY
                2 -> WHITE
                3 -> BLUE
                4 -> GREEN
                5 -> RED
                6 -> ORANGE
                7 -> YELLOW
                else -> BLACK
            }
        }
    }
}
