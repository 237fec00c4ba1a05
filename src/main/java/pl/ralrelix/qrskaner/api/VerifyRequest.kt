/*
 * Only code is required; zone, area, scan place and location may be null.
 */
package pl.ralrelix.qrskaner.api

data class VerifyRequest(
    val code: String,
    val zone: String?,
    val area: String?,
    val scanPlace: String?,
    val location: LocationData?
)
