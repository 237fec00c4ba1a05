/*
 * Immutable value pairing a contact name with a phone number string.
 */
package pl.ralrelix.qrskaner.api

data class HelpContact(
    val name: String,
    val phone: String
)
