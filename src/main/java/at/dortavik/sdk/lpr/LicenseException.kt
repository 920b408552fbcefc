/*
 * Wraps an integer license error code in an unchecked exception and turns it into readable text
 * through the nested ErrorCode table. Both message and toString resolve the stored code again
 * through ErrorCode.valueOf, so a code missing from the table gives the UNKNOWN entry's text
 * rather than a failure. ErrorCode fills its code-to-entry map once, when its companion is
 * initialised, and afterwards the map is only read.
 */
package at.dortavik.sdk.lpr

/**
 * The raw Int is kept rather than an ErrorCode, so any integer can be stored and reported as it
 * was. The superclass gets no message; the text comes from the overridden message property
 * instead.
 */
class LicenseException(val errorCode: Int) : RuntimeException() {

    /**
     * Computed on each read, not stored. With the UNKNOWN fallback in ErrorCode.valueOf it always
     * yields text: errorCode 7 gives "Sentinel protection key not available.", while 9999 gives
     * the UNKNOWN text.
     */
    override val message: String?
        get() = ErrorCode.valueOf(errorCode).message


    /**
     * Produces the entry name and its text, e.g. errorCode 41 gives
     * "LicenseException{errorCode=LICENSE_FEATURE_EXPIRED}: Feature expired.", because
     * concatenating an enum uses its name.
     */
    override fun toString(): String {
        // Looked up once, so the name and the text in the result always come from the same entry.
        val code = ErrorCode.valueOf(errorCode)
        return "LicenseException{" +
                "errorCode=" + code +
                "}: " + code.message
    }

    /**
     * Each entry pairs a numeric code with its text. The companion's valueOf(Int) looks up by
     * number; it is a separate overload from the enum's built-in valueOf(String), which looks up
     * by entry name and throws on an unknown name.
     */
    enum class ErrorCode(val code: Int, val message: String) {
        /**
         * Code 0 means success, yet nothing stops it being wrapped; such an exception would report
         * "Request successfully completed."
         */
        LICENSE_STATUS_OK(0, "Request successfully completed."),
        LICENSE_MEM_RANGE(
            1,
            "Request exceeds memory range of a Sentinel file."
        ),
        LICENSE_INV_PROGNUM_OPT(
            2,
            "Legacy HASP HL Run-time API: Unknown/Invalid Feature ID option."
        ),
        LICENSE_INSUF_MEM(
            3,
            "System is out of memory."
        ),
        LICENSE_TMOF(
            4,
            "Too many open Features/login sessions."
        ),
        LICENSE_ACCESS_DENIED(
            5,
            "Access to Feature, Sentinel protection key or functionality denied."
        ),
        LICENSE_INCOMPAT_FEATURE(
            6,
            "Legacy decryption function cannot work on Feature."
        ),
        LICENSE_LICENSE_NOT_FOUND(
            7,
            "Sentinel protection key not available."
        ),
        LICENSE_TOO_SHORT(
            8,
            "Encrypted/decrypted data length too short to execute function call."
        ),
        LICENSE_INV_HND(
            9,
            "Invalid login handle passed to function."
        ),
        LICENSE_INV_FILEID(
            10,
            "Specified File ID not recognized by API."
        ),
        LICENSE_OLD_DRIVER(
            11,
            "Installed driver or daemon too old to execute function."
        ),
        LICENSE_NO_TIME(
            12,
            "Real-time clock (rtc) not available."
        ),
        LICENSE_SYS_ERR(
            13,
            "Generic error from host system call."
        ),
        LICENSE_NO_DRIVER(
            14,
            "Required driver not installed."
        ),
        LICENSE_INV_FORMAT(
            15,
            "Invalid XML format."
        ),
        LICENSE_REQ_NOT_SUPP(
            16,
            "Unable to execute function in this context; the requested functionality is not implemented."
        ),
        LICENSE_INV_UPDATE_OBJ(
            17,
            "Binary data passed to function does not contain valid update."
        ),
        LICENSE_KEYID_NOT_FOUND(
            18,
            "Sentinel protection key not found."
        ),
        LICENSE_INV_UPDATE_DATA(
            19,
            "Required XML tags not found; Contents in binary data are missing or invalid."
        ),
        LICENSE_INV_UPDATE_NOTSUPP(
            20,
            "Update request not supported by Sentinel protection key."
        ),
        LICENSE_INV_UPDATE_CNTR(
            21,
            "Update counter set incorrectly."
        ),
        LICENSE_INV_VCODE(
            22,
            "Invalid Vendor Code passed."
        ),
        LICENSE_ENC_NOT_SUPP(
            23,
            "Sentinel protection key does not support encryption type."
        ),
        LICENSE_INV_TIME(
            24,
            "Passed time value outside supported value range."
        ),
        LICENSE_NO_BATTERY_POWER(
            25,
            "Real-time clock battery out of power."
        ),
        LICENSE_NO_ACK_SPACE(
            26,
            "Acknowledge data requested by update, but ack_data parameter is NULL."
        ),
        LICENSE_TS_DETECTED(
            27,
            "Program running on a terminal server."
        ),
        LICENSE_FEATURE_TYPE_NOT_IMPL(
            28,
            "Requested Feature type not implemented."
        ),
        LICENSE_UNKNOWN_ALG(
            29,
            "Unknown algorithm used in H2R/V2C file."
        ),
        LICENSE_INV_SIG(
            30,
            "Signature verification operation failed."
        ),
        LICENSE_FEATURE_NOT_FOUND(
            31,
            "Requested Feature not available."
        ),
        LICENSE_NO_LOG(
            32,
            "Access log not enabled."
        ),
        LICENSE_LOCAL_COMM_ERR(
            33,
            "Communication error between API and local Sentinel License Manager."
        ),
        LICENSE_UNKNOWN_VCODE(
            34,
            "Vendor Code not recognized by API."
        ),
        LICENSE_INV_SPEC(
            35,
            "Invalid XML specification."
        ),
        LICENSE_INV_SCOPE(
            36,
            "Invalid XML scope."
        ),
        LICENSE_TOO_MANY_KEYS(
            37,
            "Too many Sentinel protection keys match the scope."
        ),
        LICENSE_TOO_MANY_USERS(
            38,
            "Too many concurrent user sessions currently connected."
        ),
        LICENSE_BROKEN_SESSION(
            39,
            "Session been interrupted."
        ),
        LICENSE_REMOTE_COMM_ERR(
            40,
            "Communication error between local and remote Sentinel License Managers."
        ),
        LICENSE_FEATURE_EXPIRED(
            41,
            "Feature expired."
        ),
        LICENSE_OLD_LM(
            42,
            "Sentinel License Manager version too old."
        ),
        LICENSE_DEVICE_ERR(
            43,
            "Input/Output error occurred in secure storage area of Sentinel SL key OR a USB error occurred when communicating with a Sentinel HL key."
        ),
        LICENSE_UPDATE_BLOCKED(
            44,
            "Update installation not permitted; This update was already applied."
        ),
        LICENSE_TIME_ERR(
            45,
            "System time has been tampered with."
        ),
        LICENSE_SCHAN_ERR(
            46,
            "Communication error occurred in secure channel."
        ),
        LICENSE_STORAGE_CORRUPT(
            47,
            "Corrupt data exists in secure storage area of Sentinel SL protection key."
        ),
        LICENSE_NO_VLIB(
            48,
            "Unable to find Vendor library."
        ),
        LICENSE_INV_VLIB(
            49,
            "Unable to load Vendor library."
        ),
        LICENSE_SCOPE_RESULTS_EMPTY(
            50,
            "Unable to locate any Feature matching scope."
        ),
        LICENSE_VM_DETECTED(
            51,
            "Program running on a virtual machine."
        ),
        /**
         * The text is built by joining two literals, so this entry's message holds both sentences
         * in one string.
         */
        LICENSE_HARDWARE_MODIFIED(
            52,
            "Sentinel SL key incompatible with machine hardware; Sentinel SL key is locked to different hardware. " +
                    "OR: In the case of a V2C file, conflict between Sentinel SL key data and machine hardware data; Sentinel SL key locked to different hardware."
        ),
        LICENSE_USER_DENIED(
            53,
            "Login denied because of user restrictions."
        ),
        LICENSE_UPDATE_TOO_OLD(
            54,
            "Trying to install a V2C file with an update counter that is out of sequence with the update counter on the Sentinel protection key. " +
                    "The update counter value in the V2C file is lower than the value in Sentinel protection key.."
        ),
        LICENSE_UPDATE_TOO_NEW(
            55,
            "Trying to install a V2C file with an update counter that is out of sequence with update counter in the Sentinel protection key. " +
                    "The first value in the V2C file is greater than the value in the Sentinel protection key.."
        ),
        LICENSE_OLD_VLIB(
            56,
            "Vendor library version too old ."
        ),
        LICENSE_UPLOAD_ERROR(
            57,
            "Upload via ACC failed, e.g. because of illegal format."
        ),

        LICENSE_INV_RECIPIENT(
            58,
            "Invalid XML \"recipient\" parameter."
        ),
        LICENSE_INV_ACTION(
            59,
            "Invalid XML \"action\" parameter."
        ),
        LICENSE_TOO_MANY_PRODUCTS(
            60,
            "Scope does not specify a unique Product."
        ),
        LICENSE_INV_PRODUCT(
            61,
            "Invalid Product information."
        ),
        LICENSE_UNKNOWN_RECIPIENT(
            62,
            "Unknown Recipient; update can only be applied to the Recipient specified in LICENSE_detach(), and not to this computer."
        ),
        LICENSE_INV_DURATION(
            63,
            "Invalid duration."
        ),
        LICENSE_CLONE_DETECTED(
            64,
            "Cloned Sentinel SL secure storage detected."
        ),
        LICENSE_UPDATE_ALREADY_ADDED(
            65,
            "Specified V2C update already installed in the LLM."
        ),
        LICENSE_LICENSE_INACTIVE(
            66,
            "Specified Hasp Id is in Inactive state."
        ),
        LICENSE_NO_DETACHABLE_FEATURE(
            67,
            "No detachable feature exists."
        ),
        LICENSE_TOO_MANY_HOSTS(
            68,
            "Scope does not specify a unique host."
        ),
        LICENSE_REHOST_NOT_ALLOWED(
            69,
            "Rehost is not allowed for any license."
        ),
        LICENSE_LICENSE_REHOSTED(
            70,
            "License is rehosted to other machine."
        ),
        LICENSE_REHOST_ALREADY_APPLIED(
            71,
            "Old rehost license try to apply."
        ),
        LICENSE_CANNOT_READ_FILE(
            72,
            "File not found or access denied."
        ),
        LICENSE_EXTENSION_NOT_ALLOWED(
            73,
            "Extension of license not allowed as number of detached licenses is greater than current concurrency count."
        ),
        LICENSE_DETACH_DISABLED(
            74,
            "Detach of license not allowed as product contains VM disabled feature and host machine is a virtual machine."
        ),
        LICENSE_REHOST_DISABLED(
            75,
            "Rehost of license not allowed as container contains VM disabled feature and host machine is a virtual machine."
        ),
        LICENSE_DETACHED_LICENSE_FOUND(
            76,
            "Format SL-AdminMode or migrate SL-Legacy to SL-AdminMode not allowed as container has detached license."
        ),
        LICENSE_RECIPIENT_OLD_LM(
            77,
            "Recipient of the requested operation is older than expected."
        ),
        LICENSE_SECURE_STORE_ID_MISMATCH(
            78,
            "Secure storage ID mismatch."
        ),
        LICENSE_DUPLICATE_HOSTNAME(
            79,
            "Duplicate Hostname found while key contains Hostname Fingerprinting."
        ),
        LICENSE_MISSING_LM(
            80,
            "The Sentinel License Manager is required for this operation."
        ),
        LICENSE_FEATURE_INSUFFICIENT_EXECUTION_COUNT(
            81,
            "You are attempting to consume multiple executions during log in to a Feature. " +
                    "However, the license for the Feature does not contain enough remaining executions."
        ),
        /**
         * Codes jump from 81 to 400 here, and the later ones are sparse, so an entry's ordinal
         * cannot be used in place of its code.
         */
        LICENSE_NO_API_DYLIB(
            400,
            "API dispatcher: API for this Vendor Code was not found."
        ),
        LICENSE_INV_API_DYLIB(
            401,
            "API dispatcher: Unable to load API; DLL possibly corrupt?"
        ),
        /**
         * 501 is declared before 500. Order does not matter for lookup because the map is keyed by
         * code, but it does change ordinals and the order values() returns.
         */
        LICENSE_INVALID_PARAMETER(
            501,
            "Invalid function parameter."
        ),
        LICENSE_INVALID_OBJECT(
            500,
            "C++ API: Object incorrectly initialized."
        ),
        LICENSE_ALREADY_LOGGED_IN(
            502,
            "C++ API: Logging in twice to the same object."
        ),
        LICENSE_ALREADY_LOGGED_OUT(
            503,
            "C++ API: Logging out twice of the same object."
        ),
        LICENSE_OPERATION_FAILED(
            525,
            ".NET API: Incorrect use of system or platform."
        ),
        LICENSE_NO_EXTBLOCK(
            600,
            "Internal use: no classic memory extension block available."
        ),
        LICENSE_INV_PORT_TYPE(
            650,
            "Internal use: invalid port type."
        ),
        LICENSE_INV_PORT(
            651,
            "Internal use: invalid port value."
        ),
        LICENSE_NET_DLL_BROKEN(
            652,
            "Dot-Net DLL found broken."
        ),
        LICENSE_NOT_IMPL(
            698,
            "Requested function not implemented."
        ),
        LICENSE_INT_ERR(
            699,
            "Internal error occurred in API."
        ),
        /**
         * This entry and the next two match only their exact code. A nearby value such as 2002 or
         * 3005 is not in the map, so valueOf returns UNKNOWN rather than one of these.
         */
        LICENSE_FIRST_HELPER(
            2001,
            "Reserved for Sentinel helper libraries."
        ),
        LICENSE_FIRST_LICENSE_ACT(
            3001,
            "Reserved for Sentinel Activation API."
        ),
        LICENSE_NEXT_FREE_VALUES(
            7001,
            "."
        ),
        LICENSE_FILE_NOT_FOUND(
            8001,
            "Specified file has not been found."
        ),
        /**
         * -1 is a real key in the map too, so valueOf(-1) finds this entry directly and gives the
         * same result as the fallback.
         */
        UNKNOWN(
            -1,
            "Unknown error code. Please check all your parameters."
        );


        companion object {
            /**
             * Keyed by numeric code. If two entries shared a code, the one declared later would
             * overwrite the earlier; every code in this enum is distinct, so each entry gets its
             * own key.
             */
            private val codes: MutableMap<Int, ErrorCode> = HashMap()

            /**
             * Runs once, when the companion is initialised. That happens after all entries exist,
             * so values() returns every entry here.
             */
            init {
                for (code in values()) {
                    codes[code.code] = code
                }
            }

            /**
             * getOrDefault never throws and never returns null: a missing key gives UNKNOWN, e.g.
             * 82 gives UNKNOWN while 81 gives LICENSE_FEATURE_INSUFFICIENT_EXECUTION_COUNT.
             */
            fun valueOf(value: Int): ErrorCode {
                return codes.getOrDefault(value, UNKNOWN)
            }
        }
    }

}
