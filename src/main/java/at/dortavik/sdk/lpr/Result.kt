/*
 * Bundles one capture image, three license plate arrays, a processing time and frame rates
 * averaged over one second, ten seconds and overall. Unset fields default to empty or zero.
 */
package at.dortavik.sdk.lpr

import java.io.Serializable

data class Result(
        val image: CaptureImage = CaptureImage(),
        val plates: Array<LicensePlate> = emptyArray(),
        val activePlates: Array<LicensePlate> = emptyArray(),
        val finishedPlates: Array<LicensePlate> = emptyArray(),
        val processingTime: Float = 0f,
        val averageFramerateLastSecond: Float = 0f,
        val averageFramerateLast10Seconds: Float = 0f,
        val averageFramerate: Float = 0f
) : Serializable
