package at.dortavik.sdk.lpr

import java.io.Serializable

/**
 * Representation of a recognised character in a license plate
 * and details about the characters' colour and position.
 *
 */
data class Character(
    val position: Rect,
    /**
     * Value of a character.
     */
    val value: Char,
    /**
     * Confidence value of the most likely value of a character.
     */
    val confidence: Int,
    /**
     * Row in which the character is located. In case of one-line plates this is always 0,
     * otherwise either 0 to 3 depending on the row of the character.
     */
    val row: Int,
    /**
     * Property of the character (e.g. if it is a stacked character that can not be read by the engine).
     *
     */
    val property: Property,
    /**
     * Color of a character.
     */
    val characterColor: Color,
    /**
     * Color of the background in which a character was found.
     */
    val backgroundColor: Color,
) : Serializable {
    /**
     * No-argument instance with neutral defaults: an empty Rect, the NUL character, zero
     * confidence, row 0, Property UNKNOWN and both colours BLACK.
     */
    constructor() : this(
        position = Rect(0, 0, 0, 0),
        value = 0.toChar(),
        confidence = 0,
        row = 0,
        property = Property.UNKNOWN,
        characterColor = Color.BLACK,
        backgroundColor = Color.BLACK
    )

    enum class Property(val value: Int) {
        /**
         * Represents a character positioned on the plate that can be normally read by the engine.
         */
        NORMAL(0),

        /**
         * Represents that stacked characters can not be read by the engine.
         */
        STACKED(1),

        /**
         * Represents that a region sticker on a plate is found.
         */
        REGION(2),

        /**
         * Represents an error case: the engine can not determine whether the characters of
         * two rows are interpreted as normal plate texts or as stacked characters.
         */
        UNKNOWN(-1);

        companion object {
            @JvmStatic
            fun valueOf(value: Int): Property = when (value) {
                0 -> NORMAL
                1 -> STACKED
                2 -> REGION
                else -> UNKNOWN
            }
        }
    }
}
