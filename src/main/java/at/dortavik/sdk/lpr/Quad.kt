/*
 * Groups four named corner points with a four-entry score array whose entries default to -1.
 */
package at.dortavik.sdk.lpr

import java.io.Serializable

data class Quad(
        var topLeft: Point = Point(),
        var topRight: Point = Point(),
        var bottomRight: Point = Point(),
        var bottomLeft: Point = Point(),
        var scores: FloatArray = floatArrayOf(-1f, -1f, -1f, -1f)
) : Serializable
