package at.dortavik.sdk.lpr

import java.io.Serializable

/**
 * Immutable value type for a plate's box, confidence and inverted value, all zero by default, with
 * value equality.
 */
data class PlatePosition(val x: Int = 0, val y: Int = 0, val width: Int = 0, val height: Int = 0, val confidence: Int = 0, val inverted: Int = 0) : Serializable
