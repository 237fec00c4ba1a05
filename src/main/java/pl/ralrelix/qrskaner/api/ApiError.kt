package pl.ralrelix.qrskaner.api

/**
 * The error object of every response, e.g. code "NOT_REGISTERED" with a message to show.
 */
data class ApiError(
    val code: String,
    val message: String
)
