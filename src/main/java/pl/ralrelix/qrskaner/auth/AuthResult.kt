/*
 * Fixed set of outcomes an authorization check can report.
 */
package pl.ralrelix.qrskaner.auth

sealed class AuthResult {
    object ALLOWED : AuthResult()
    object BLOCKED : AuthResult()
    object NOT_REGISTERED : AuthResult()
    object ERROR : AuthResult()
}
