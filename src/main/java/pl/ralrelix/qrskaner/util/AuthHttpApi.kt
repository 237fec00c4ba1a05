/*
 * Calls three server endpoints over OkHttp to register a device, refresh its session and check its
 * status, and turns every reply or failure into an AuthResponse. auth and refresh POST a small
 * JSON body, and status sends a GET with a Bearer header. All three pass through executeAndParse,
 * which picks an AuthState from the HTTP code and the JSON fields. The calls are synchronous, so
 * each method blocks its thread until the server answers or the call fails.
 */
package pl.ralrelix.qrskaner.util

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class AuthHttpApi(
    private val baseUrl: String,
    private val client: OkHttpClient
) {
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * raw holds diagnostic text only for ERROR results and is empty for the other states.
     */
    data class AuthResponse(
        val state: AuthState,
        val deviceName: String? = null,
        val accessToken: String? = null,
        val refreshToken: String? = null,
        val raw: String = ""
    )

    fun auth(deviceId: String): AuthResponse {
        val url = join(baseUrl, "auth.php")
        val body = JSONObject()
            .put("deviceId", deviceId.replace("\"", ""))
            .toString()
            .toRequestBody(JSON)

        val req = Request.Builder()
            .url(url)
            .post(body)
            .build()

        return executeAndParse(req, expectTokens = true)
    }

    fun refresh(deviceId: String, refreshToken: String): AuthResponse {
        val url = join(baseUrl, "refresh.php")
        val body = JSONObject()
            .put("deviceId", deviceId.replace("\"", ""))
            .put("refreshToken", refreshToken.replace("\"", ""))
            .toString()
            .toRequestBody(JSON)

        val req = Request.Builder()
            .url(url)
            .post(body)
            .build()

        // With false, the result's refreshToken is null even if the server sends one, but
        // accessToken is still passed through.
        return executeAndParse(req, expectTokens = false)
    }

    fun status(accessToken: String): AuthResponse {
        val url = join(baseUrl, "status.php")

        val req = Request.Builder()
            .url(url)
            .get()
            .addHeader("Authorization", "Bearer $accessToken")
            .build()

        return executeAndParse(req, expectTokens = false)
    }

    private fun executeAndParse(req: Request, expectTokens: Boolean): AuthResponse {
        return try {
            // The early returns inside use leave executeAndParse itself, and use still closes the
            // response on the way out.
            client.newCall(req).execute().use { resp ->
                val bodyStr = resp.body?.string() ?: ""

                // 401 z API => błąd z surowym kodem "401"
                if (resp.code == 401) {
                    return AuthResponse(state = AuthState.ERROR, raw = "401")
                }

                if (!resp.isSuccessful) {
                    // For example, a 500 with body "oops" gives raw "HTTP_500: oops", and longer
                    // bodies are cut to 300 characters.
                    return AuthResponse(state = AuthState.ERROR, raw = "HTTP_${resp.code}: ${bodyStr.take(300)}")
                }

                // Puste body => traktujemy jako NOT_REGISTERED
                if (bodyStr.isBlank()) {
                    // This is reached only after a successful status, so any 2xx reply with a
                    // blank body counts as unregistered.
                    return AuthResponse(state = AuthState.NOT_REGISTERED, raw = "")
                }

                val json = try { JSONObject(bodyStr) } catch (e: Exception) {
                    // Nie-JSON => błąd
                    return AuthResponse(state = AuthState.ERROR, raw = "NON_JSON: ${bodyStr.take(300)}")
                }

                // A missing or false deviceId flag leads to BLOCKED, which still carries the
                // device name if the reply has one.
                val deviceIdFlag = json.optBoolean("deviceId", false)
                val deviceName = json.optString("deviceName", "").ifBlank { null }

                if (!deviceIdFlag) {
                    return AuthResponse(
                        state = AuthState.BLOCKED,
                        deviceName = deviceName,
                        raw = ""
                    )
                }

                // Blank or missing token fields become null, so an ALLOWED result can still lack
                // tokens.
                val accessToken = json.optString("accessToken", "").ifBlank { null }
                val refreshToken = json.optString("refreshToken", "").ifBlank { null }

                AuthResponse(
                    state = AuthState.ALLOWED,
                    deviceName = deviceName,
                    accessToken = accessToken,
                    refreshToken = if (expectTokens) refreshToken else null,
                    raw = ""
                )
            }
        } catch (e: Exception) {
            // Network failures, timeouts and any other thrown exception end here, with the
            // exception message, or "io_error" when there is none, as raw.
            AuthResponse(state = AuthState.ERROR, raw = (e.message ?: "io_error"))
        }
    }

    private fun join(base: String, path: String): String {
        // Only one trailing slash is dropped: base "a/b/" with path "auth.php" gives
        // "a/b/auth.php".
        val b = if (base.endsWith("/")) base.dropLast(1) else base
        return "$b/$path"
    }
}
