package at.dortavik.sdk.lpr

/**
 * Exception of the capture layer in the LPR SDK. It is created with a numeric error code
 * that maps to an [ErrorCode] with additional information about the exception reason.
 * @param errorCode The code for the error
 */
class SVCaptureException(val errorCode: Int) : RuntimeException() {
    /**
     * List of possible error message codes
     * @param code Numeric error code
     * @param message Description of the error
     */
    enum class ErrorCode(val code: Int, val message: String) {

        /**
         * The declaration order differs from the numeric order, so lookups go through
         * valueOf(code) and never through ordinal.
         */
        SVCAP_SUCCESS(0, "Successful operation."), SVCAP_ERR_COULD_NOT_OPEN(1, "Resource could not be opened."), SVCAP_ERR_NULL_POINTER(22, "Null-pointer dereferenced. Was the image initialized?"), SVCAP_ERR_INVALID_OBJECT(507, "An invalid object was given to the engine."), SVCAP_ERR_NO_IMAGE(2, "Missing image. Please provide a valid image."), SVCAP_ERR_UNSUPPORTED_IMAGE_TYPE(9, "Type of image could not be recognized."), SVCAP_ERR_STDEXCEPTION_ERROR(24, "A standard C++ exception has occured."), SVCAP_ERR_UNHANDLED_EXCEPTION(26, "An unhandled exception has occured."), SVCAP_ERR_INVALID_IMAGE_DIMENSION(37, "Dimensions of the image are invalid."), UNKNOWN(-1, "Unknown error code. Please check all your parameters.");

        companion object {
            /**
             * The codes are sparse (0, 1, 2, 9, 22, ...), so each is matched explicitly. Any
             * unlisted number, including -1, yields UNKNOWN.
             */
            fun valueOf(code: Int): ErrorCode {
                return when (code) {
                    0 -> SVCAP_SUCCESS
                    1 -> SVCAP_ERR_COULD_NOT_OPEN
                    2 -> SVCAP_ERR_NO_IMAGE
                    9 -> SVCAP_ERR_UNSUPPORTED_IMAGE_TYPE
                    22 -> SVCAP_ERR_NULL_POINTER
                    24 -> SVCAP_ERR_STDEXCEPTION_ERROR
                    26 -> SVCAP_ERR_UNHANDLED_EXCEPTION
                    37 -> SVCAP_ERR_INVALID_IMAGE_DIMENSION
                    507 -> SVCAP_ERR_INVALID_OBJECT
                    else -> UNKNOWN
                }
            }
        }
    }

    override val message: String
        get() = ErrorCode.valueOf(errorCode).message

    /**
     * This resolves through this class's ErrorCode table. For example, code 37 prints
     * SVCAP_ERR_INVALID_IMAGE_DIMENSION and its description.
     */
    override fun toString(): String {
        val err = ErrorCode.valueOf(errorCode)
        return "SVCaptureException{errorCode=" + err + "}: " + err.message
    }
}
