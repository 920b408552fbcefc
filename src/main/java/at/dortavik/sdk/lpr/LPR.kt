package at.dortavik.sdk.lpr

import android.content.Context
import java.io.File
import org.freedesktop.gstreamer.GStreamer

/**
 * <p>This class represents a <b>License Plate Recognition (LPR) engine for Android</b>.</p>
 */
@Suppress("KotlinJniMissingFunction")
class LPR {
    /**
     * Native engine handle stored as a raw Long. It starts at 0 and no Kotlin code in this class
     * assigns it, so only the native methods read or write it.
     */
    private var lpr: Long = 0
    /**
     * Handle tied to the listener, also kept as a Long and left to the native methods alone.
     */
    private var listenerHandle: Long = 0
    /**
     * Kotlin reference to the listener next to its handle. No Kotlin code here assigns it after
     * the initial null.
     */
    private var listener: Listener? = null
    /**
     * isInitialised reports only this flag. Nothing in Kotlin sets it, so it stays false until
     * native init changes it.
     */
    private var initialised = false

    /**
     * <p>Returns whether the LPR engine is initialised and ready to process images.</p>
     *
     * @return `true` if the LPR engine is ready, `false` otherwise.
     */
    val isInitialised: Boolean
        get() = initialised

    /**
     * Leaves the engine uninitialised. One of the init overloads has to run before processing, and
     * isInitialised stays false until then.
     */
    constructor()

    /**
     * <p>Constructs an LPR engine and initialises it with the specified configuration file.</p>
     *
     * @param filename Filepath of the ini file that contains the desired configuration.
     */
    constructor(filename: String) {
        // Initialising in the constructor means a failing configuration surfaces as an
        // LPRException from the constructor itself, with no half-built object returned.
        init(filename)
    }

    /**
     * <p>Constructs an LPR engine and initialises it with the specified configuration file.
     * In addition a listener can be supplied in order to receive notifications about plate detections.</p>
     *
     * @param filename Filepath of the ini file that contains the desired configuration.
     * @param listener Listener object, that will be called by the LPR engine when information about plate detections changes.
     */
    constructor(filename: String, listener: Listener?) {
        // A null workdir leaves relative paths in the ini file to the engine's default
        // interpretation.
        init(filename, listener, null)
    }

    /**
     * <p>Constructs an LPR engine and initialises it with the specified configuration file.
     * In addition a listener can be supplied in order to receive notifications about plate detections.</p>
     *
     * @param filename Filepath of the ini file that contains the desired configuration.
     * @param listener Listener object, that will be called by the LPR engine when information about plate detections changes.
     * @param workdir Override working directory relative to which the filepaths in the config file shall be interpreted.
     */
    constructor(filename: String, listener: Listener?, workdir: String?) {
        // All constructors and init overloads funnel into the three-argument native init, so
        // behaviour changes belong there.
        init(filename, listener, workdir)
    }

    /**
     * <p>Initialises a previously constructed LPR engine with the given configuration file.
     * Use this method if no listener should be used.</p>
     *
     * @param filename Filepath of the ini file that contains the desired configuration.
     */
    fun init(filename: String) {
        // Both listener and workdir are null here, so there is no listener to receive detection
        // notifications.
        init(filename, null, null)
    }

    /**
     * <p>Initialises a previously constructed LPR engine with the given configuration file.
     * In addition a listener can be supplied in order to receive notifications about plate detections.</p>
     *
     * @param filename Filepath of the ini file that contains the desired configuration.
     * @param listener Listener object, that will be called by the LPR engine when information about plate detections changes.
     */
    fun init(filename: String, listener: Listener?) {
        // Passing null for workdir keeps the default base for relative paths in the configuration.
        init(filename, listener, null)
    }

    /**
     * <p>Initialises a previously constructed LPR engine with the given configuration file.
     * In addition a listener can be supplied in order to receive notifications about plate detections.</p>
     *
     * @param filename Filepath of the ini file that contains the desired configuration.
     * @param listener Listener object, that will be called by the LPR engine when information about plate detections changes.
     * @param workdir Override working directory relative to which the filepaths in the config file shall be interpreted.
     */
    @Throws(LPRException::class)
    external fun init(filename: String, listener: Listener?, workdir: String?)

    /**
     * <p>Sets the specified parameter of the LPR engine to the given value.</p>
     *
     * @param <T>      Type of value.
     * @param parameter Parameter that should be set.
     * @param value New value of parameter.
    </T> */
    @Throws(LPRException::class)
    external fun <T> setParameter(parameter: Parameter, value: T)

    /**
     * <p>Retrieves the current value of the specified LPR engine parameter.</p>
     *
     * @param parameter Parameter whose value should be retrieved.
     */
    @Throws(LPRException::class)
    external fun <T> getParameter(parameter: Parameter): T

    /**
     * <p>Retrieves version details about which version of each module and codebook is installed.
     * The String array has the following structure:
     * <code>String[] { "ModuleName": "ModuleVersion", "CodeBookName": "CodeBookVersion" }</code></p>
     *
     * @return Returns an String array describing version details.
     */
    external fun getClassifierInfo(): Array<String>

    /**
     * <p>Retrieves information about the LPR engine's capabilites.</p>
     *
     * @return returns a String containing information about capabilites.
     */
    external fun getCapabilities(): String

    /**
     * <p>Returns information about the activated licenses:
     * The type of the license, the number of channels purchased and the expiry date.</p>
     *
     * @return String representation of information about the activated licenses.
     */
    external fun getLicenseInfo(): String

    /**
     * <p>Processes an image given by filepath to detect a license plate.</p>
     *
     * @param imagepath Filepath to image in which plates should be found.
     * @return Returns an array of at least one [Result] if the processing was successful. On error a [LPRException] is thrown.
     */
    @Throws(LPRException::class)
    external fun process(imagepath: String): Array<Result>

    /**
     * <p>Processes an image to detect a license plate.</p>
     *
     * @param image Image in which plates should be found.
     * @return Returns an array of at least one [Result] if the processing was successful. On error a [LPRException] is thrown.
     */
    @Throws(LPRException::class)
    external fun process(image: CaptureImage): Array<Result>

    /**
     * <p>Outputs all remaining recognition results.</p>
     *
     * @return Returns an array of all remaining results.
     */
    @Throws(LPRException::class)
    external fun finish(): Array<Result>

    /**
     * <p>This method calls all remaining stored images and calculates all results.
     * The final results are passed to the engine's listener.</p>
     *
     * @param clearActiveResults Whether the active results should be cleared.
     * @return Returns an array of all remaining results.
     *
     */
    @Throws(LPRException::class)
    external fun processRemaining(clearActiveResults: Boolean): Array<Result>

    /**
     * <p>Returns the latest recognition results for all supported features.</p>
     *
     * @return Returns an array of all remaining results.
     */
    external fun getLastResults(): Array<Result>

    /**
     * <p>Returns position of all detected license plates.</p>
     *
     * @param image Image to find the plate positions of.
     * @return Returns an array of all detected license plate positions.
     */
    @Throws(LPRException::class)
    external fun findPlates(image: CaptureImage): Array<PlatePosition>

    /**
     * <p>Returns position of all detected license plates.</p>
     *
     * @param imagepath Filepath to the image to find the plate positions of.
     * @return Returns an array of all detected license plate positions.
     */
    @Throws(LPRException::class)
    external fun findPlates(imagepath: String): Array<PlatePosition>

    /**
     * <p>Reset engine after recording has ended.</p>
     */
    @Throws(LPRException::class)
    external fun reset()

    /**
     * <p>Visualises license plate results of an image using the supplied plate and the default draw options.</p>
     *
     * @param image Image to draw the bounding boxes into.
     * @param plate Plate that was detected in the image.
     */
    @Throws(LPRException::class, SVCaptureException::class)
    fun visualise(image: CaptureImage, plate: LicensePlate) {
        // default alpha blending
        visualise(image, plate, DEFAULT_DRAWOPTIONS, 0.8f)
    }

    /**
     * <p>Visualises what results were used to determine the final result on the given image,
     * using the default draw options.</p>
     *
     * @param image Image to draw the bounding boxes into.
     * @param result The result that has the required information to draw the bounding boxes.
     */
    @Throws(LPRException::class, SVCaptureException::class)
    fun visualise(image: CaptureImage, result: Result) {
        // 0.8f is the alpha blending factor shared by every default visualise overload. Changing
        // it in one place leaves the others out of step.
        visualise(image, result, DEFAULT_DRAWOPTIONS, 0.8f)
    }

    /**
     * <p>Visualises license plate results of an image using the supplied plate.
     * The image is overwritten.</p>
     *
     * @param imagepath Filepath to the image to visualise.
     * @param plate Plate that was detected in the image.
     */
    @Throws(LPRException::class, SVCaptureException::class)
    fun visualise(imagepath: String, plate: LicensePlate) {
        // Passing the same path as input and output makes the drawing overwrite the source file.
        // Keep a copy if the original pixels are still needed.
        visualise(imagepath, imagepath, plate)
    }

    /**
     * <p>Visualises license plate results of an image using the supplied plate and the default draw options.</p>
     *
     * @param imagepath Filepath to the image to visualise.
     * @param outputpath Filepath to image that will be created.
     * @param plate Plate that was detected in the image.
     */
    @Throws(LPRException::class, SVCaptureException::class)
    fun visualise(imagepath: String, outputpath: String, plate: LicensePlate) {
        // drawOptions here is DEFAULT_DRAWOPTIONS, decimal 54, with the same 0.8f alpha as the
        // CaptureImage variant.
        visualise(imagepath, outputpath, plate, DEFAULT_DRAWOPTIONS, 0.8f)
    }

    /**
     * <p>Visualises what results were used to determine the final result on the given image.
     * The image is overwritten.</p>
     *
     * @param imagepath Filepath to the image to visualise.
     * @param result The result that has the required information to draw the bounding boxes.
     */
    @Throws(LPRException::class, SVCaptureException::class)
    fun visualise(imagepath: String, result: Result) {
        // Same-path call: the result overlay replaces the input image on disk.
        visualise(imagepath, imagepath, result)
    }

    /**
     * <p>Visualises what results were used to determine the final result on the given image,
     * using the default draw options.</p>
     *
     * @param imagepath Filepath to the image to visualise.
     * @param outputpath Filepath to image that will be created.
     * @param result The result that has the required information to draw the bounding boxes.
     */
    @Throws(LPRException::class, SVCaptureException::class)
    fun visualise(imagepath: String, outputpath: String, result: Result) {
        // Delegates with DEFAULT_DRAWOPTIONS and 0.8f alpha, matching the CaptureImage overload
        // for a result.
        visualise(imagepath, outputpath, result, DEFAULT_DRAWOPTIONS, 0.8f)
    }

    /**
     * <p>Visualises the found position of a plate in an input image.
     * The image is overwritten.</p>
     *
     * @param imagepath Filepath to the image to visualise.
     * @param position Position to draw which usually is a currently detected plate position.
     */
    @Throws(LPRException::class, SVCaptureException::class)
    fun visualise(imagepath: String, position: PlatePosition) {
        // Same-path call. Positions take no draw options or alpha, so this goes straight to the
        // native two-path overload.
        visualise(imagepath, imagepath, position)
    }

    /**
     * <p>Visualises the found position of a plate in an input image.</p>
     *
     * @param image Image to draw the bounding boxes into.
     * @param position Position to draw which usually is a currently detected plate position.
     */
    @Throws(LPRException::class)
    external fun visualise(image: CaptureImage, position: PlatePosition)

    /**
     * <p>Visualises the found position of a plate in an input image.
     * Use a matching input and output filepath if the image should be overwritten.</p>
     *
     * @param imagepath Filepath to the image to visualise.
     * @param outputpath Filepath to image that will be created.
     * @param position Position we want to draw which usually is a currently detected plate position.
     */
    @Throws(LPRException::class, SVCaptureException::class)
    external fun visualise(imagepath: String, outputpath: String, position: PlatePosition)

    /**
     * <p>Visualises license plate results of an image using the supplied plate.</p>
     *
     * @param image Image to draw the bounding boxes into.
     * @param plate Plate that was detected in the image.
     * @param drawOptions Bitmask that describes what results should be added.
     * @param alphaBlending Alpha blending factor used for drawing.
     */
    @Throws(LPRException::class, SVCaptureException::class)
    external fun visualise(
        image: CaptureImage,
        plate: LicensePlate,
        drawOptions: Int,
        alphaBlending: Float,
    )

    /**
     * <p>Visualises license plate results of an image using the supplied plate.
     * Use a matching input and output filepath if the image should be overwritten.</p>
     *
     * @param imagepath Filepath to the image to visualise.
     * @param outputpath Filepath to image that will be created.
     * @param plate Plate that was detected in the image.
     * @param drawOptions Bitmask that describes what results should be added.
     * @param alphaBlending Alpha blending factor used for drawing.
     */
    @Throws(LPRException::class, SVCaptureException::class)
    external fun visualise(
        imagepath: String,
        outputpath: String,
        plate: LicensePlate,
        drawOptions: Int,
        alphaBlending: Float,
    )

    /**
     * <p>Visualises what results were used to determine the final result on the given image.</p>
     *
     * @param image Image to draw the bounding boxes into.
     * @param result The result that has the required information to draw the bounding boxes.
     * @param drawOptions Bitmask that describes what results should be added.
     * @param alphaBlending Alpha blending factor used for drawing.
     */
    @Throws(LPRException::class, SVCaptureException::class)
    external fun visualise(
        image: CaptureImage,
        result: Result,
        drawOptions: Int,
        alphaBlending: Float,
    )

    /**
     * <p>Visualises what results were used to determine the final result on the given image.
     * Use a matching input and output filepath if the image should be overwritten.</p>
     *
     * @param imagepath Filepath to the image to visualise.
     * @param outputpath Filepath to image that will be created.
     * @param result The result that has the required information to draw the bounding boxes.
     * @param drawOptions Bitmask that describes what results should be added.
     * @param alphaBlending Alpha blending factor used for drawing.
     */
    @Throws(LPRException::class, SVCaptureException::class)
    external fun visualise(
        imagepath: String,
        outputpath: String,
        result: Result,
        drawOptions: Int,
        alphaBlending: Float,
    )
    /**
     * The init block below runs once when LPR is first used, so the native libraries are loaded
     * before any external method can be called.
     */
    companion object {
        // Guards GStreamer.init so repeated calls to init(context) do nothing.
        private var isGStreamerInitialized = false
        /** Draw bounding boxes around recognised characters. */
        const val DRAWOPTION_CHARACTERS_INFO = 1

        /** Draw text showing OCR confidence. */
        const val DRAWOPTION_CONFIDENCE = 2

        /** Draw text showing the country or state in which this plate is valid. */
        const val DRAWOPTION_STATE = 4

        /** Draw text showing the exact region in which this plate is valid. */
        const val DRAWOPTION_REGION = 8

        /** Draw text showing the make and model of the visible vehicle. */
        const val DRAWOPTION_MAKEMODEL = 16

        /** Draw text showing the confidence of the given Make/Model. */
        const val DRAWOPTION_MAKEMODEL_CONFIDENCE = 32

        /** Draw text showing the vehicle class of the given vehicle (Car, Truck, Bus, Motorcycle). */
        const val DRAWOPTION_VEHICLE_CLASS = 64

        /** Draw text showing the confidence of the given vehicle class. */
        const val DRAWOPTION_VEHICLE_CLASS_CONFIDENCE = 128

        /** Draw Bounding box to show where vehicle was found. */
        const val DRAWOPTION_VEHICLE_POSITION = 256

        /** Draw bounding box to show where the plate was found. */
        const val DRAWOPTION_EXACT_POSITION = 512

        /** Draw text which describes the view to the vehicle (Unknown, Front, Rear). */
        const val DRAWOPTION_VEHICLE_VIEW = 1024

        /** Draw text showing the confidence of the given view to the vehicle. */
        const val DRAWOPTION_VEHICLE_VIEW_CONFIDENCE = 2048

        /** Draw text which describes the color of the vehicle. */
        const val DRAWOPTION_VEHICLE_COLOR = 4096

        /** Draw text showing the confidence of the given vehicle color. */
        const val DRAWOPTION_VEHICLE_COLOR_CONFIDENCE = 8192

        /** Draw text which describes the moving direction of the vehicle. */
        const val DRAWOPTION_DIRECTION = 16384

        // Bitmask of DRAWOPTION_* flags. Each flag is a distinct power of two, so they combine
        // with or: 2 + 4 + 16 + 32 = 54. @JvmField exposes it to Java as a static field instead of
        // a getter.
        @JvmField
        val DEFAULT_DRAWOPTIONS =
                DRAWOPTION_CONFIDENCE or DRAWOPTION_STATE or DRAWOPTION_MAKEMODEL or DRAWOPTION_MAKEMODEL_CONFIDENCE

        // Order matters on Android, where older system loaders do not pull in dependent app
        // libraries themselves. Shared libraries that later ones may link against come first and
        // lprcarrida comes last. A missing library throws UnsatisfiedLinkError and the LPR class
        // cannot be initialised.
        init {
            System.loadLibrary("c++_shared")
            System.loadLibrary("gstreamer_android")
            System.loadLibrary("lprcarrida")
        }

        // This is separate from library loading and hands an Android Context to GStreamer. The
        // flag is set only after GStreamer.init returns, so if that call throws, the next call
        // tries again.
        @JvmStatic
        @Throws(Exception::class)
        fun init(context: Context) {
            if (!isGStreamerInitialized) {
                GStreamer.init(context)
                isGStreamerInitialized = true
            }
        }

        /**
         * <p>Generates a hardware-locked machine fingerprint that is needed in order
         * to generate a license for this type of hardware with this type of CPU and OS.</p>
         *
         * @return A Base64-encoded string representation of a fingerprint
         */
        @JvmStatic
        @Throws(LicenseException::class)
        external fun getFingerprint(): String

        /**
         * <p>Activates the provided activation data in order to install a license on this machine.</p>
         *
         * @param activationFile File containing license data
         */
        @JvmStatic
        @Throws(LicenseException::class)
        external fun updateLicense(activationFile: File)

        /**
         * <p>Activates the provided activation data in order to install a license on this machine.</p>
         *
         * @param activation A base64-encoded string containing the license data
         */
        @JvmStatic
        @Throws(LicenseException::class)
        external fun updateLicense(activation: String)

        /**
         * <p>Activates the provided activation data in order to install a license on this machine.</p>
         *
         * @param activationFile File containing license data
         */
        @JvmStatic
        @Throws(LicenseException::class)
        external fun activateLicense(activationFile: File)

        /**
         * <p>Activates the provided activation data in order to install a license on this machine.</p>
         *
         * @param activation A base64-encoded string containing the license data
         */
        @JvmStatic
        @Throws(LicenseException::class)
        external fun activateLicense(activation: String)

        /**
         * <p>Returns whether the library is activated and ready to use.</p>
         *
         * @return Whether the library is activated and ready to use.
         */
        @JvmStatic
        external fun isActivated(): Boolean

        /**
         * <p>Returns information about the version of underlying components.</p>
         *
         * @return String array containing information about the version of underlying components.
         */
        @JvmStatic
        external fun getVersionInfo(): Array<String>
    }
}
