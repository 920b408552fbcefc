package at.dortavik.sdk.lpr

import java.io.Serializable

/**
 * Axis-aligned box in image pixels. Every field defaults to 0, so Rect() is a zero-sized box at
 * the origin.
 */
data class Rect(val x: Int = 0, val y: Int = 0, val width: Int = 0, val height: Int = 0) : Serializable
