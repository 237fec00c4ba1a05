/*
 * Selectable zones, areas and scan places; any list may be null.
 */
package pl.ralrelix.qrskaner.api

data class ConfigOptionsResponse(
    val zones: List<String>?,
    val areas: List<String>?,
    val scanPlaces: List<String>?,
    val error: ApiError?
)
