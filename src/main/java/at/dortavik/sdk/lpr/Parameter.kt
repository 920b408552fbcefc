/*
 * Lists numbered settings, each pairing an integer id with the Java class its value should have.
 * The companion builds an id-to-entry map once, when it is initialised, and valueOf(Int) returns
 * the entry for an id, or null when no entry has that id.
 */
package at.dortavik.sdk.lpr

/**
 * type holds boxed classes (java.lang.Integer, java.lang.Boolean, java.lang.Float) because
 * javaObjectType is used. A check such as type.isInstance(5) therefore succeeds, whereas the
 * primitive int class would reject every value.
 */
enum class Parameter(val value: Int, val type: Class<out Any?>) {

    LPR_PARAM_ENGINE_PRESET(1, Int::class.javaObjectType),
    LPR_PARAM_STREAM_PRESET(2, Int::class.javaObjectType),
    LPR_PARAM_MIN_PLATE_CONF(3, Int::class.javaObjectType),
    LPR_PARAM_MIN_LETTER_HEIGHT(4, Int::class.javaObjectType),
    LPR_PARAM_MAX_LETTER_HEIGHT(5, Int::class.javaObjectType),
    LPR_PARAM_MIN_LETTERS(6, Int::class.javaObjectType),
    LPR_PARAM_MAX_LETTERS(7, Int::class.javaObjectType),
    LPR_PARAM_MAX_PLATES(8, Int::class.javaObjectType),
    LPR_PARAM_MAX_PLATE_ANGLE(9, Int::class.javaObjectType),
    LPR_PARAM_DO_STATE_RECOGNITION(10, Boolean::class.javaObjectType),
    LPR_PARAM_FILTER_ONLY_DIGITS(11, Boolean::class.javaObjectType),
    LPR_PARAM_FILTER_ONLY_LETTERS(12, Boolean::class.javaObjectType),
    LPR_PARAM_SEARCH_INVERTED(13, Boolean::class.javaObjectType),
    /**
     * Ids are not contiguous: 14 is skipped, and later ones jump to 51, 61, 79 and so on. An
     * entry's ordinal is not its id, so ids must go through valueOf(Int).
     */
    LPR_PARAM_MIN_CONTRAST(15, Int::class.javaObjectType),
    LPR_PARAM_FILTER_NOISE(16, Boolean::class.javaObjectType),
    LPR_PARAM_STATES_TO_ACCEPT(17, String::class.java),
    LPR_PARAM_STATES_TO_REJECT(18, String::class.java),
    LPR_PARAM_STATES_MAIN(19, String::class.java),
    LPR_PARAM_ENHANCE_DETECTION(20, Boolean::class.javaObjectType),
    LPR_PARAM_ANALYSE_STATE_AREAS(21, Boolean::class.javaObjectType),
    LPR_PARAM_STATE_AREAS_SUPPORTED(22, Boolean::class.javaObjectType),
    LPR_PARAM_DEINTERLACE(51, Boolean::class.javaObjectType),
    LPR_PARAM_RESIZE_WIDTH(52, Int::class.javaObjectType),
    LPR_PARAM_RESIZE_HEIGHT(53, Int::class.javaObjectType),
    LPR_PARAM_ROTATION(54, Int::class.javaObjectType),
    LPR_PARAM_FINE_ROTATION(55, Int::class.javaObjectType),
    LPR_PARAM_MASK_IMAGE(61, String::class.java),
    /**
     * IntArray::class.java is the primitive int[] class, so a value must be an IntArray; an
     * Array<Int> is Integer[] and would not match.
     */
    LPR_PARAM_MASK_POLYGON(62, IntArray::class.java),
    LPR_PARAM_BORDER(63, IntArray::class.java),
    LPR_PARAM_USE_DROP_MS(79, Boolean::class.javaObjectType),
    LPR_PARAM_DROP_AFTER_MS(80, Int::class.javaObjectType),
    LPR_PARAM_BUFFER_SIZE(81, Int::class.javaObjectType),
    LPR_PARAM_DROP_AFTER_FRAMES(82, Int::class.javaObjectType),
    LPR_PARAM_MATCHING_DISTANCE(83, Int::class.javaObjectType),
    LPR_PARAM_CLUSTERING_MODE(84, Int::class.javaObjectType),
    LPR_PARAM_MIN_DETECTIONS(85, Int::class.javaObjectType),
    LPR_PARAM_BORDER_WIDTH_SCALE(86, Float::class.javaObjectType),
    LPR_PARAM_BORDER_HEIGHT_SCALE(87, Float::class.javaObjectType),
    LPR_PARAM_BLOCKING_MODE(88, Boolean::class.javaObjectType),
    LPR_PARAM_RESET_AFTER_MS(90, Int::class.javaObjectType),
    LPR_PARAM_HAS_MAKE_MODEL(91, Boolean::class.javaObjectType),
    LPR_PARAM_OPERATION_MODE(92, Int::class.javaObjectType),
    LPR_PARAM_HAS_VEHICLE_CLASSIFICATION(93, Boolean::class.javaObjectType),
    LPR_PARAM_SUPPORTS_PLATE_FINDER(94, Boolean::class.javaObjectType),
    LPR_PARAM_FILTER_NON_PLATES(95, Boolean::class.javaObjectType),
    LPR_PARAM_CALCULATE_PLATE_POSITION(96, Boolean::class.javaObjectType),
    LPR_PARAM_FRONT_REAR_DETECTION(97, Boolean::class.javaObjectType),
    LPR_PARAM_HAS_FRONT_REAR_DETECTION(98, Boolean::class.javaObjectType),
    LPR_PARAM_HAS_PLATE_VERIFICATION(99, Boolean::class.javaObjectType),
    LPR_PARAM_FILTER_NON_PLATES_SIMPLE(100, Boolean::class.javaObjectType),
    LPR_PARAM_PROCESSORS_TO_USE(101, String::class.java),
    /**
     * The license entries from 111 to 117 are all typed String, including the ones whose names
     * suggest counts.
     */
    LPR_PARAM_LICENSE_EXPIRATION_DATE(111, String::class.java),
    LPR_PARAM_LICENSE_SUPPORT_LICENSE_EXPIRATION_DATE(112, String::class.java),
    LPR_PARAM_LICENSE_NATURE(113, String::class.java),
    LPR_PARAM_LICENSE_TYPE(114, String::class.java),
    LPR_PARAM_LICENSE_MAX_INSTANCES(115, String::class.java),
    LPR_PARAM_LICENSE_MAX_CORES_PER_INSTANCES(116, String::class.java),
    LPR_PARAM_LICENSE_RUNTIME(117, String::class.java),
    LPR_PARAM_COLOR_DETECTION(131, Boolean::class.javaObjectType),
    LPR_PARAM_HAS_COLOR_DETECTION(132, Boolean::class.javaObjectType),
    LPR_PARAM_HAS_EXACT_PLATE_POSITION(133, Boolean::class.javaObjectType),
    ;

    companion object {

        /**
         * Holds one key per entry, since every value in this enum is distinct; a repeated value
         * would leave only the last entry put.
         */
        private val parameters: MutableMap<Int, Parameter> = HashMap()

        init {
            for (parameter in values()) {
                parameters.put(parameter.value, parameter)
            }
        }

        @JvmStatic
        fun valueOf(value: Int): Parameter? {
            return parameters[value]
        }

    }

}
