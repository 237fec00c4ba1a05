/*
 * The four outcomes that executeAndParse assigns to each server reply or failure.
 */
package pl.ralrelix.qrskaner.util

enum class AuthState {
    ALLOWED,
    BLOCKED,
    NOT_REGISTERED,
    ERROR
}
