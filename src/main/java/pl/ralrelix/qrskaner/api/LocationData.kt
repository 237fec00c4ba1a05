package pl.ralrelix.qrskaner.api

/**
 * A device position sent with auth and verify requests.
 */
data class LocationData(
    val latitude: Double,
    val longitude: Double
)
