/*
 * Wraps a stream capture that runs in native code. The companion loads the native libraries once,
 * when the class is first initialised. The primary constructor sets up LPR, and the secondary
 * constructors then open a stream through the external openStream. After that, frames are read
 * with getNextFrame and the stream is ended with releaseStream. The capture field is the native
 * handle that both isInitialised and finalize check.
 */
package at.dortavik.sdk.lpr

import android.content.Context
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLContext
import kotlin.jvm.JvmStatic

class Capture @Throws(Exception::class) constructor(context: Context) {
    companion object {
        // Loads the native libraries when the class is initialised.
        init {
            System.loadLibrary("c++_shared")
            System.loadLibrary("gstreamer_android")
            System.loadLibrary("lprcarrida")
        }

    }
    /**
     * The native handle, which is only read in Kotlin. Zero means nothing is open, and any other
     * value means a stream that finalize will release.
     */
    private var capture: Long = 0

    init {
        // This runs before any secondary constructor body, so LPR is set up before openStream is
        // called.
        LPR.init(context)
    }

    enum class Type(val value : Int) {
        AUTO(0),
        VC_NANO(1),
        USB(2),
        V4L2(3),
        IMAGE_FOLDER(4),
        STREAM(5),
        VIDEO_FILE(6),
        VIDEO_FOLDER(7),
        PTGREY(8),
        SENTECH(9),
        AVT(10),
        SPINNAKER(11),
        PIPELINE(12);

        companion object {
            @JvmStatic
            fun valueOf(value: Int): Type {
                // Codes outside 0..12 fall back to AUTO, so valueOf(13) returns AUTO and an
                // unknown code never throws.
                return when (value) {
                    0 -> AUTO
                    1 -> VC_NANO
                    2 -> USB
                    3 -> V4L2
                    4 -> IMAGE_FOLDER
                    5 -> STREAM
                    6 -> VIDEO_FILE
                    7 -> VIDEO_FOLDER
                    8 -> PTGREY
                    9 -> SENTECH
                    10 -> AVT
                    11 -> SPINNAKER
                    12 -> PIPELINE
                    else -> AUTO
                }
            }
        }
    }

    @Throws(SVCaptureException::class)
    external fun openStream(path: String, type: Type, description: String)
    @Throws(Exception::class)
    constructor (context: Context, path: String, type: Type) : this(context) {
        // Same as the four-argument constructor, but with an empty description.
        openStream(path, type, "")
    }

    @Throws(Exception::class)
    constructor (context: Context, path: String, type: Type, description: String) : this(context) {
        openStream(path, type, description)
    }
    external fun isOpen(): Boolean
    val isInitialised: Boolean
        get() = capture != 0L

    private fun initEGL(): Boolean {
        val egl = EGLContext.getEGL() as EGL10
        return egl.eglInitialize(egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY), null)
    }

    @Throws(SVCaptureException::class)
    fun getNextFrame(): CaptureImage? {
        // Calls the external overload with a null frame. The result can still be null.
        return getNextFrame(null)
    }

    @Throws(SVCaptureException::class)
    external fun getNextFrame(frame: CaptureImage?): CaptureImage?

    @Throws(SVCaptureException::class)
    external fun releaseStream()

    protected fun finalize() {
        // The check means a Capture whose handle stayed zero never calls releaseStream during
        // finalization.
        if (capture != 0L) {
            releaseStream()
        }
    }
}
