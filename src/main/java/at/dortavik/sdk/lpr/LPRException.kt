/*
 * Wraps a numeric engine error code in an unchecked exception. The code is looked up in ErrorCode
 * each time message or toString is read, so the text always comes from the enum and not from a
 * constructor argument. Codes that are not listed resolve to LPR_UNKNOWN_ERROR, while errorCode
 * keeps the number that was raised.
 */
package at.dortavik.sdk.lpr

class LPRException(val errorCode: Int) : RuntimeException() {

    /**
     * For code 303 this gives "LPRException{errorCode=LPR_LICENSE_MISSING}: Missing license for
     * engine. Please provide a valid license."
     */
    override fun toString(): String {
        val code = ErrorCode.valueOf(errorCode)
        return "LPRException{" +
                "errorCode=" + code +
                "}: " + code.message
    }

    /**
     * Never null in practice, although the type is String?, because every code, listed or not,
     * resolves to an entry that has a message.
     */
    override val message: String?
        get() {
            return ErrorCode.valueOf(errorCode).message
        }

    /**
     * The codes have gaps (3, 8 to 21 and others), so lookups go through valueOf by code and never
     * by ordinal.
     */
    enum class ErrorCode(val code: Int, val message: String) {
        LPR_SUCCESS(0, "Successful operation."),
        LPR_COULD_NOT_OPEN(1, "File could not be opened."),
        LPR_NO_IMAGE(2, "Missing image. Please provide a valid image."),
        LPR_INVALID_IMAGE_TYPE(4, "Type of image could not be recognized."),
        LPR_INVALID_PARAMETER(5, "Invalid parameters were given to the engine."),
        LPR_NO_DATA(6, "No data available."),
        LPR_INSUFFICIENT_DATA(7, "Insufficient data provided."),

        LPR_NULL_POINTER(22, "Null-pointer dereferenced. Are the engine and the given function parameters initialized?"),
        LPR_STDEXCEPTION_ERROR(24, "A standard C++ exception has occured."),
        LPR_UNKNOWN_ERROR(25, "Unkown Error."),
        LPR_UNHANDLED_EXCEPTION(26, "An unhandled exception has occured."),

        LPR_INVALID_ROI(32, "Specified region of interest (ROI) is invalid."),

        LPR_ITEM_NOT_FOUND(34, "Item not found."),
        LPR_UNSUPPORTED_OPERATION(35, "Operation not supported."),

        LPR_INVALID_IMAGE_DIMENSION(37, "Dimensions of the provided image are invalid."),

        LPR_NO_DONGLE(300, "Could not find dongle. Please plug the dongle in."),
        LPR_LICENSE_MISSING(303, "Missing license for engine. Please provide a valid license."),

        LPR_INVALID_OBJECT(507, "Invalid object.");

        companion object {
            /**
             * Each entry is matched by hand, so a new entry must also be added here; otherwise a
             * code such as 3 becomes LPR_UNKNOWN_ERROR, whose own code is 25.
             */
            fun valueOf(code: Int): ErrorCode {
                return when (code) {
                    0 -> LPR_SUCCESS
                    1 -> LPR_COULD_NOT_OPEN
                    2 -> LPR_NO_IMAGE
                    4 -> LPR_INVALID_IMAGE_TYPE
                    5 -> LPR_INVALID_PARAMETER
                    6 -> LPR_NO_DATA
                    7 -> LPR_INSUFFICIENT_DATA
                    22 -> LPR_NULL_POINTER
                    32 -> LPR_INVALID_ROI
                    37 -> LPR_INVALID_IMAGE_DIMENSION
                    300 -> LPR_NO_DONGLE
                    303 -> LPR_LICENSE_MISSING
                    507 -> LPR_INVALID_OBJECT
                    34 -> LPR_ITEM_NOT_FOUND
                    35 -> LPR_UNSUPPORTED_OPERATION
                    24 -> LPR_STDEXCEPTION_ERROR
                    25 -> LPR_UNKNOWN_ERROR
                    26 -> LPR_UNHANDLED_EXCEPTION
                    else -> LPR_UNKNOWN_ERROR
                }
            }
        }
    }
}
