/*
 * Auth result; every field is nullable, so callers must check each one, including error.
 */
package pl.ralrelix.qrskaner.api

data class AuthResponse(
    val deviceId: Boolean?,
    val accessToken: String?,
    val refreshToken: String?,
    val deviceName: String?,
    val zone: String?,
    val area: String?,
    val scanPlace: String?,
    val helpContact: HelpContact?,
    val menuPassword: String?,
    val error: ApiError?
)
