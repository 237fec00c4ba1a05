/*
 * Chosen zone, area and scan place; all three are non-null.
 */
package pl.ralrelix.qrskaner.api

data class ConfigRequest(
    val zone: String,
    val area: String,
    val scanPlace: String
)
