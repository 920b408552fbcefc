package at.dortavik.sdk.lpr

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.media.Image
import java.nio.ByteBuffer
import java.time.Instant
import kotlin.jvm.JvmStatic

class CaptureImage(
        /**
         * Get the image width.
         *
         * Necessary for correctly interpreting the image data.
         * @return the width
         */
        val width: Int,
        /**
         * Get the image height.
         *
         * Necessary for correctly interpreting the image data.
         * @return the height
         */
        val height: Int,
        /**
         * Get the step of the image (in bytes).
         *
         * The step is the number of bytes between two rows of the image.
         * This value is often the same as width multiplied by channels, but it can also be larger.
         * This is the case if the width of the image is not a multiple of the alignment parameter.
         * @return the step of the image
         */
        val step: Int,
        /**
         * Get the channels of the image.
         *
         * Most images have one channel for grayscale images or three channels for color images.
         * @return the channels
         */
        val channels: Int,
        /**
         * Get the data of the image.
         *
         * The enclosed ByteArray holds the image data in row-major byte order of the pixel value channels:
         * color|pixel(0,0)|pixel(0,1)|...|pixel(0,1024)|...|pixel(1024,1024)
         *
         * Bytes are stored continuously in the following order:
         * `pixel(0,0) -> color0, color1, color2, color3, color4, ...`
         * @return the image as byte buffer
         */
        val imageData: ByteBuffer,
        /**
         * Get the rotation of the image
         * @return rotation
         */
        val rotation: Rotation,
        /**
         * Get the timestamp of the image
         * @return timestamp
         */
        var timestamp: Instant,
        /**
         * Get the name of the image
         * @return name
         */
        val name: String,
        /**
         * Get the pixel format of the image (CFA, YUV, RGB, etc.)
         * @return the format
         */
        val pixelFormat: PixelFormat
) {
    /**
     * The format of the pixels
     */
    enum class PixelFormat(val value: Int) {
        GRAY8(0),
        GRAY10(1),
        GRAY12(2),
        GRAY16(3),
        GRAY8P(4),
        GRAY10P(5),
        GRAY12P(6),
        GRAY16P(7),
        RAW8(8),
        RAW10(9),
        RAW12(10),
        RAW16(11),
        RGB24(12),
        BGR24(13),
        BAYER_RGGB8(14),
        BAYER_RGGB10(15),
        BAYER_RGGB12(16),
        BAYER_RGGB16(17),
        BAYER_BGGR8(18),
        BAYER_BGGR10(19),
        BAYER_BGGR12(20),
        BAYER_BGGR16(21),
        BAYER_GBGR8(22),
        BAYER_GBGR10(23),
        BAYER_GBGR12(24),
        BAYER_GBGR16(25),
        BAYER_GRGB8(26),
        BAYER_GRGB10(27),
        BAYER_GRGB12(28),
        BAYER_GRGB16(29),
        BAYER_RGGB10P(30),
        BAYER_RGGB12P(31),
        BAYER_BGGR10P(32),
        BAYER_BGGR12P(33),
        YUYV(34),
        YCbCrSP_NV12(35),
        YCbCrPlane(36),
        ARGB(37),
        RGBA(38),
        SENSOR_NATIVE(-1),

        /**
         * Unknown image pixel type
         */
        pixTypeUnknown(100);

        companion object {
            private val codes: MutableMap<Int, PixelFormat> = HashMap()

            @JvmStatic
            fun valueOf(value: Int): PixelFormat {
                // Any code without an entry, e.g. 42, yields pixTypeUnknown rather than an
                // exception. -1 maps to SENSOR_NATIVE.
                return codes.getOrDefault(value, pixTypeUnknown)
            }

            /**
             * This block follows the declaration of codes, so the map exists before it is filled.
             * Placed above that declaration, it would touch codes before it is set.
             */
            init {
                for (value in values()) {
                    codes[value.value] = value
                }
            }
        }

    }

    private var nativeImageData: Long = 0
    private var image: Long = 0
    private var copied = false

    private var second: Long = timestamp.epochSecond
    private var nano: Long = timestamp.nano.toLong()
    /**
     * Keeps second, nano and timestamp in step. Instant.ofEpochSecond normalises the nano part,
     * e.g. (10, 1_500_000_000) gives 11.5 s after the epoch. Assigning timestamp directly leaves
     * second and nano unchanged.
     */
    private fun updateTimestamp(second: Long, nano: Long) {
        this.second = second
        this.nano = nano
        timestamp = Instant.ofEpochSecond(second, nano)
    }


    /**
     * Constructs a new Svcapture image.
     *
     */
    constructor() : this(0, 0, 0, 0, ByteBuffer.allocateDirect(0), Rotation.NONE, Instant.now(),"", PixelFormat.pixTypeUnknown) {
        if (!imageData.isDirect) {
            throw IllegalArgumentException("ByteBuffer imageData needs to be directly allocated (use ByteBuffer.allocateDirect)")
        }
    }

    /**
     * Returns a deep copy of the svImage.
     *
     * @return copy
     */
    fun copy(): CaptureImage {
        // The buffer is sized by capacity and takes every byte of imageData through a duplicate, so
        // imageData's own position stays; rewind leaves the copy readable from its start.
        val buffer = ByteBuffer.allocateDirect(imageData.capacity())
        buffer.put(imageData.duplicate().clear() as ByteBuffer)
        buffer.rewind()
        return CaptureImage(width, height, step, channels, buffer, rotation, timestamp, name, pixelFormat)
    }

    /**
     * Save Svcapture image to the given path
     *
     * @param outputpath path
     */
    external fun save(outputpath: String?)
    private external fun setPixels(image: Bitmap?)

    /**
     * Converts Svcapture image to Android Bitmap.
     *
     * @param image pre-allocated Bitmap used as buffer
     * @return Bitmap
     */
    @JvmOverloads
    fun toBitmap(image: Bitmap? = null): Bitmap {
        var bitmap = image
        // The given Bitmap is reused only when its size matches and its config is ARGB_8888. For
        // example, a 640x480 RGB_565 Bitmap is replaced by a new ARGB_8888 one.
        if (bitmap == null || width != bitmap.width || height != bitmap.height || Bitmap.Config.ARGB_8888 != bitmap.config) bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        setPixels(bitmap)
        return bitmap
    }

    external fun release()

    protected fun finalize() {
       //TODO: finalize is deprecated
    }
    companion object {
        @JvmStatic
        fun fromImage(image: Image): CaptureImage {
            return fromImage(image, true, Rotation.NONE, "", null, null)
        }

        @JvmStatic
        fun fromImage(image: Image,
                      keepColor: Boolean = true,
                      rotation: Rotation = Rotation.NONE,
                      name: String= "",
                      imageBuffer: ByteBuffer? = null,
                      preparedImage: CaptureImage? = null): CaptureImage {
            if (setOf(ImageFormat.RAW_SENSOR, ImageFormat.RAW_PRIVATE).contains(image.format)) {
                throw IllegalArgumentException("ImageFormat.RAW_SENSOR and ImageFormat.RAW_PRIVATE not supported")
            }
            if (setOf(ImageFormat.JPEG, ImageFormat.HEIC).contains(image.format)) {
                // JPEG and HEIC carry compressed bytes in a single plane, which load decodes.
                // Rotation, name, imageBuffer and preparedImage are not applied on this path.
                return load(image.planes[0].buffer)
            }
            if (setOf(ImageFormat.YUV_420_888, ImageFormat.YUV_422_888, ImageFormat.YUV_444_888, ImageFormat.FLEX_RGB_888, ImageFormat.FLEX_RGBA_8888).contains(image.format)) {
                // Strides are taken per plane because chroma planes can be subsampled or
                // interleaved, e.g. a YUV_420_888 chroma plane with pixelStride 2.
                val rowStride = IntArray(3)
                val pixelStride = IntArray(3)
                for (i in 0..2) {
                    rowStride[i] = image.planes[i].rowStride
                    pixelStride[i] = image.planes[i].pixelStride
                }
                return loadYUV(image.width, image.height, image.format, arrayOf(image.planes[0].buffer, image.planes[1].buffer, image.planes[2].buffer), rowStride, pixelStride, keepColor, preparedImage)
            }
            // 540422489 is the 16-bit grayscale format (Y16)
            if (setOf(540422489, ImageFormat.Y8).contains(image.format)) {
                val data: ByteBuffer
                // TODO Y8 vs GRAY8?
                val format = if (image.format == ImageFormat.Y8) PixelFormat.GRAY8 else PixelFormat.GRAY16
                val capacity = image.planes[0].buffer.capacity()
                // Reuse requires a direct buffer whose limit covers the plane. Then clear resets
                // position to 0 and limit to capacity. A 640x480 Y16 plane with rowStride 1280
                // needs 614400 bytes.
                if (imageBuffer != null && imageBuffer.isDirect && imageBuffer.limit() >= capacity) {
                    data = imageBuffer
                    data.clear()
                } else data = ByteBuffer.allocateDirect(capacity)
                data.put(image.planes[0].buffer)
                // rewind returns the position to 0 after put. The limit stays where clear or
                // allocateDirect left it.
                data.rewind()
                // step is the plane's rowStride, which can exceed width times bytes per pixel.
                // Both formats are single-channel.
                return CaptureImage(image.width, image.height, image.planes[0].rowStride, 1, data, rotation, Instant.ofEpochSecond(0, image.timestamp), name, format)
            }
            throw IllegalArgumentException("ImageFormat not supported")
        }

        @JvmStatic
        private external fun loadYUV(
                width: Int,
                height: Int,
                format: Int,
                buffers: Array<ByteBuffer?>,
                rowstrides: IntArray,
                pixelstrides: IntArray,
                keepColor: Boolean,
                preparedImage: CaptureImage?): CaptureImage

        @JvmStatic
        external fun load(imagepath: String?): CaptureImage
        @JvmStatic
        external fun load(buffer : ByteBuffer?): CaptureImage
        @JvmStatic
        external fun rotate(image: CaptureImage, rotation: Rotation)

        @JvmStatic
        fun fromBitmap(image: Bitmap): CaptureImage {
            return fromBitmap(image, Rotation.NONE, Instant.now(), "", null)
        }

        /**
         * Convert Android Bitmap to SvImage.
         *
         * @param image Android Bitmap
         * @return SvImage
         */
        @JvmStatic
        fun fromBitmap(image: Bitmap,
                       rotation: Rotation = Rotation.NONE,
                       timestamp: Instant = Instant.now(),
                       name: String ="",
                       buffer: ByteBuffer? = null): CaptureImage {
            val format: PixelFormat
            val channels : Int
            val total: Int
            val stride: Int
            when (image.config) {
                Bitmap.Config.ARGB_8888 -> {
                    // allocationByteCount is at least rowBytes times height, so the buffer covers
                    // every row. copyPixelsToBuffer writes this config's bytes as R, G, B, A.
                    total = image.allocationByteCount
                    stride = image.rowBytes
                    channels = 4
                    format = PixelFormat.RGBA
                }
                Bitmap.Config.ALPHA_8 -> {
                    total = image.allocationByteCount
                    stride = image.rowBytes
                    channels = 1
                    format = PixelFormat.GRAY8
                }
                else -> {
                    // Other configs are widened to 4 bytes per pixel. For example, a 100x50
                    // RGB_565 Bitmap needs 20000 bytes with a 400-byte stride.
                    total = 4 * image.height * image.width
                    stride = 4 * image.width
                    channels = 4
                    format = PixelFormat.ARGB
                }
            }
            // Reuse the given buffer if it fits, otherwise allocate a new one
            val outputbuffer: ByteBuffer
            // Unlike the Y8/Y16 path, fit is judged by capacity. clear resets the reused buffer's
            // position and limit before writing.
            if (buffer != null && buffer.isDirect && buffer.capacity() >= total) outputbuffer = buffer.clear() as ByteBuffer else outputbuffer = ByteBuffer.allocateDirect(total)

            // Copy to bytebuffer
            when (image.config) {
                // copyPixelsToBuffer writes the Bitmap's own byte layout, rowBytes per row,
                // starting at the buffer's position.
                Bitmap.Config.ALPHA_8, Bitmap.Config.ARGB_8888 -> image.copyPixelsToBuffer(outputbuffer)
                else -> {
                    // A direct buffer has no backing array, so read the pixels into an array first
                    val pixels = IntArray(image.width * image.height)
                    // getPixels yields one packed ARGB int per pixel, using width as the row
                    // stride.
                    image.getPixels(pixels, 0, image.width, 0, 0, image.width, image.height)
                    // The int view starts at outputbuffer's position and uses its byte order. With
                    // the default big-endian order, each pixel lands as bytes A, R, G, B.
                    outputbuffer.asIntBuffer().put(pixels)
                }
            }
            return CaptureImage(image.width, image.height, stride, channels, outputbuffer, rotation, timestamp, name, format)
        }
    }
}
