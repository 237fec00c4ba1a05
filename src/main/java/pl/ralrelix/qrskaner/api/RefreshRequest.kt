/*
 * Immutable value carrying a device identifier together with a refresh token.
 */
package pl.ralrelix.qrskaner.api

data class RefreshRequest(
    val deviceId: String,
    val refreshToken: String
)
