/*
 * Result of updateConfig; success and error may both be null.
 */
package pl.ralrelix.qrskaner.api

data class ConfigResponse(
    val success: Boolean?,
    val error: ApiError?
)
