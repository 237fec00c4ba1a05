/*
 * Both fields are nullable, so absent values arrive as null; deviceId is a Boolean.
 */
package pl.ralrelix.qrskaner.api

data class StatusResponse(
    val deviceId: Boolean?,
    val error: ApiError?
)
