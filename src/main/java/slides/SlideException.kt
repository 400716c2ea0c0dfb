package slides

/**
 * A failure with an UPPER_SNAKE code that the modules pass to promise.reject, so JavaScript can tell
 * failures apart without parsing messages.
 */
class SlideException(val code: String, message: String) : Exception(message)
