/*
 * Every field is nullable, including details, a string-to-string map kept alongside the error.
 */
package pl.ralrelix.qrskaner.api

data class VerifyResponse(
    val access: Boolean?,
    val type: String?,
    val title: String?,
    val subtitle: String?,
    val color: String?,
    val details: Map<String, String>?,
    val error: ApiError?
)
