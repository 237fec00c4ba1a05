/*
 * Body of the auth call; battery and location may be null.
 */
package pl.ralrelix.qrskaner.api

data class AuthRequest(
    val deviceId: String,
    val batteryLevel1: Int?,
    val batteryLevel2: Int?,
    val location: LocationData?
)
