/*
 * Holds one license plate reading as an immutable value. It carries the plate text with and
 * without spaces, its rectangle and exact quadrilateral, per-character data, colors and plate
 * type. It also holds the detected state and region, vehicle attributes with their confidences,
 * and hash strings. Every property has a default, so callers can set only the fields they have
 * through named arguments. Serializable lets instances go through Java serialization.
 */
package at.dortavik.sdk.lpr

import java.io.Serializable

/**
 * The generated equals and hashCode compare characters, an Array, by reference, so two readings
 * whose character arrays hold equal contents but are distinct objects are not equal, and copy
 * shares the same array.
 */
data class LicensePlate(
    val value: String                  = "",
    val valueWithSpaces: String        = "",
    val isRightToLeft: Boolean         = false,
    val position: Rect                 = Rect(),
    val exactPosition: Quad            = Quad(),
    val confidence: Int                = 0,
    val rows: Int                      = 0,
    val characters: Array<Character>   = emptyArray(),
    val characterColor: Color          = Color.BLACK,
    val plateColor: Color              = Color.BLACK,
    val plateType: PlateType           = PlateType.UNKNOWN,

    val state: String                  = "",
    val stateAlpha2: String            = "",
    val stateAlpha3: String            = "",
    val stateConfidence: Int           = 0,

    val region: String                 = "",
    val regionCity: String             = "",
    val regionAbbreviation: String     = "",

    val ending: String                 = "",
    val endingAbbreviation: String     = "",

    val vehicleID: Long                = 0,
    val vehicleType: Vehicle           = Vehicle.UNKNOWN,
    val vehiclePosition: Rect          = Rect(0, 0, 0, 0),
    val vehicleClass: String           = "",
    val vehicleClassConfidence: Int    = 0,
    val vehicleView: String            = "",
    val vehicleViewConfidence: Int     = 0,
    val vehicleColor: String           = "",
    val vehicleColorConfidence: Int    = 0,
    val directionAngle: Int            = 0,
    val directionType: Int             = 0,
    val make: String                   = "",
    val model: String                  = "",
    val makeModelConfidence: Int       = 0,

    val firstReading: Boolean          = false,

    val hash: String                   = "",
    val hashWithSpaces: String         = "",
) : Serializable
