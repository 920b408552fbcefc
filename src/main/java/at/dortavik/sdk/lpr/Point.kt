package at.dortavik.sdk.lpr

import java.io.Serializable

/**
 * A pixel position in an image. Both coordinates default to 0, so Point() is the origin.
 */
data class Point(val x: Int = 0, val y: Int = 0) : Serializable
