package at.dortavik.sdk.license

/**
 * This class wraps the error-information of the EMS.
 * @constructor Creates a EMSExeption object based on the given error.
 */
class EMSException(val error: String) : RuntimeException(error)
