/*
 * Every field is nullable, and deviceId here is a Boolean flag, not a string.
 */
package pl.ralrelix.qrskaner.api

data class RefreshResponse(
    val accessToken: String?,
    val deviceId: Boolean?,
    val error: ApiError?
)
