// STAND-IN: the app's API server, which can't be had here. A small HTTP server on loopback that
// answers the app's calls (ApiService: /scanner-app/...; AuthHttpApi: auth.php, refresh.php,
// status.php) from a JSON data file: devices, the zone/area/scan-place options and badges.
// Tokens are random and live in memory; access tokens expire after the data file's accessTokenSeconds.
// Alone: java ... stubs.ApiServerStubKt PORT DATA_FILE
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID

/**
 * Reads the data file with Gson into mutable records and answers both endpoint families from them
 * on a loopback HttpServer started in init. Each route reads the body as a JsonObject (a blank
 * body gives an empty one) and takes the Authorization header without its "Bearer " prefix. It
 * then runs the handler while holding this object's lock and writes the reply as JSON, with no
 * body when the reply's body is null; any exception becomes a 400 BAD_REQUEST. Auth and refresh
 * issue UUID tokens held in maps: access tokens last accessTokenSeconds, refresh tokens never
 * expire, and auth and config write into the device record.
 */
class ApiServerStub(dataFile: File, port: Int = 0) {
    class Help(val name: String, val phone: String)
    class Device(
        val id: String, val name: String, var blocked: Boolean = false,
        var zone: String? = null, var area: String? = null, var scanPlace: String? = null,
        var helpContact: Help? = null, val menuPassword: String? = null,
        /** What the device last reported at auth: battery levels and location. */
        var lastReport: JsonObject? = null
    )
    class Badge(
        val code: String, val type: String, val title: String, val subtitle: String?, val color: String?,
        val zones: List<String>, val details: Map<String, String>?
    )
    class Data(
        var accessTokenSeconds: Long = 300,
        val devices: MutableList<Device> = mutableListOf(),
        val zones: List<String> = emptyList(),
        val areas: List<String> = emptyList(),
        val scanPlaces: List<String> = emptyList(),
        val badges: List<Badge> = emptyList()
    )

    private class Token(val deviceId: String, val expiresAt: Long)

    private val gson = Gson()
    val data: Data = gson.fromJson(dataFile.readText(), Data::class.java)
    /** Every verify request with a valid token, in order: the gate's scan log. */
    val scans = mutableListOf<JsonObject>()
    private val accessTokens = mutableMapOf<String, Token>()
    private val refreshTokens = mutableMapOf<String, String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The address the app's base-URL setting takes, ending in "/". */
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        route("/scanner-app/auth") { body, _ -> auth(body) }
        route("/scanner-app/status") { _, bearer -> status(bearer) }
        route("/scanner-app/refresh") { body, _ -> refresh(body) }
        route("/scanner-app/config-options") { _, bearer -> configOptions(bearer) }
        route("/scanner-app/config") { body, bearer -> config(body, bearer) }
        route("/scanner-app/verify") { body, bearer -> verify(body, bearer) }
        route("/auth.php") { body, _ -> phpAuth(body) }
        route("/refresh.php") { body, _ -> phpRefresh(body) }
        route("/status.php") { _, bearer -> phpStatus(bearer) }
        server.start()
    }

    fun stop() = server.stop(0)

    fun device(id: String?): Device? = data.devices.firstOrNull { it.id == id }

    // ---- /scanner-app: JSON answers, errors as {code, message} ----

    private fun errorBody(code: String, message: String) = mapOf("error" to mapOf("code" to code, "message" to message))

    private fun error(code: String, message: String, status: Int = 200) = Reply(status, errorBody(code, message))

    private fun invalidToken(status: Int = 200) = error("INVALID_ACCESS_TOKEN", "Token dostępu jest nieważny", status)

    private fun config(d: Device) = mapOf(
        "zone" to d.zone, "area" to d.area, "scanPlace" to d.scanPlace,
        "helpContact" to d.helpContact, "menuPassword" to d.menuPassword
    )

    private fun auth(body: JsonObject): Reply {
        val d = device(body.str("deviceId")) ?: return error("NOT_REGISTERED", "Urządzenie nie jest zarejestrowane")
        d.lastReport = body
        if (d.blocked) return Reply(200, config(d) + ("deviceId" to false))
        return Reply(200, config(d) + mapOf(
            "deviceId" to true, "accessToken" to newAccessToken(d), "refreshToken" to newRefreshToken(d), "deviceName" to d.name
        ))
    }

    private fun status(bearer: String?): Reply {
        val token = validToken(bearer) ?: return invalidToken()
        val d = device(token.deviceId) ?: return error("NOT_REGISTERED", "Urządzenie nie jest zarejestrowane")
        return Reply(200, mapOf("deviceId" to !d.blocked))
    }

    private fun refresh(body: JsonObject): Reply {
        val d = device(body.str("deviceId")) ?: return error("NOT_REGISTERED", "Urządzenie nie jest zarejestrowane")
        if (refreshTokens[body.str("refreshToken")] != d.id) {
            return error("INVALID_REFRESH_TOKEN", "Token odświeżania jest nieważny")
        }
        if (d.blocked) return Reply(200, mapOf("deviceId" to false))
        return Reply(200, mapOf("deviceId" to true, "accessToken" to newAccessToken(d)))
    }

    private fun validToken(bearer: String?): Token? =
        accessTokens[bearer]?.takeIf { it.expiresAt > System.currentTimeMillis() }

    /** The device of a valid, unexpired access token. */
    private fun holder(bearer: String?): Device? = validToken(bearer)?.let { device(it.deviceId) }

    private fun configOptions(bearer: String?): Reply {
        holder(bearer) ?: return invalidToken()
        return Reply(200, mapOf("zones" to data.zones, "areas" to data.areas, "scanPlaces" to data.scanPlaces))
    }

    private fun config(body: JsonObject, bearer: String?): Reply {
        val d = holder(bearer) ?: return invalidToken()
        val zone = body.str("zone")
        val area = body.str("area")
        val place = body.str("scanPlace")
        if (zone !in data.zones || area !in data.areas || place !in data.scanPlaces) {
            return Reply(200, mapOf("success" to false) + errorBody("INVALID_CONFIG", "Nieznana wartość"))
        }
        d.zone = zone
        d.area = area
        d.scanPlace = place
        return Reply(200, mapOf("success" to true))
    }

    private fun verify(body: JsonObject, bearer: String?): Reply {
        val d = holder(bearer) ?: return invalidToken(401)
        scans += body
        if (d.blocked) return error("DEVICE_BLOCKED", "Urządzenie zablokowane")
        val badge = data.badges.firstOrNull { it.code == body.str("code") }
            ?: return Reply(200, mapOf("access" to false, "title" to "Nieznany kod"))
        val zone = body.str("zone")
        val base = mapOf("type" to badge.type, "title" to badge.title, "details" to badge.details)
        if (zone !in badge.zones) {
            return Reply(200, base + mapOf("access" to false, "subtitle" to "Brak dostępu do strefy: ${zone ?: "—"}"))
        }
        return Reply(200, base + mapOf("access" to true, "subtitle" to badge.subtitle, "color" to badge.color))
    }

    // ---- *.php: AuthHttpApi's shapes (empty body for an unknown device, 401 for a bad token) ----

    private fun phpAuth(body: JsonObject): Reply {
        val d = device(body.str("deviceId")) ?: return Reply(200, null)
        if (d.blocked) return Reply(200, mapOf("deviceId" to false, "deviceName" to d.name))
        return Reply(200, mapOf("deviceId" to true, "deviceName" to d.name, "accessToken" to newAccessToken(d), "refreshToken" to newRefreshToken(d)))
    }

    private fun phpRefresh(body: JsonObject): Reply {
        val d = device(body.str("deviceId")) ?: return Reply(200, null)
        if (refreshTokens[body.str("refreshToken")] != d.id) return Reply(401, null)
        if (d.blocked) return Reply(200, mapOf("deviceId" to false, "deviceName" to d.name))
        return Reply(200, mapOf("deviceId" to true, "deviceName" to d.name, "accessToken" to newAccessToken(d)))
    }

    private fun phpStatus(bearer: String?): Reply {
        val d = holder(bearer) ?: return Reply(401, null)
        return Reply(200, mapOf("deviceId" to !d.blocked, "deviceName" to d.name))
    }

    // ---- plumbing ----

    private class Reply(val status: Int, val body: Any?)

    private fun newAccessToken(d: Device): String {
        val token = UUID.randomUUID().toString()
        accessTokens[token] = Token(d.id, System.currentTimeMillis() + data.accessTokenSeconds * 1000)
        return token
    }

    private fun newRefreshToken(d: Device): String {
        val token = UUID.randomUUID().toString()
        refreshTokens[token] = d.id
        return token
    }

    private fun JsonObject.str(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString

    private fun route(path: String, handle: (JsonObject, String?) -> Reply) {
        server.createContext(path) { exchange: HttpExchange ->
            exchange.use {
                val reply = try {
                    val text = exchange.requestBody.readBytes().decodeToString()
                    val body = if (text.isBlank()) JsonObject() else gson.fromJson(text, JsonObject::class.java)
                    val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                    synchronized(this) { handle(body, bearer) }
                } catch (e: Exception) {
                    Reply(400, errorBody("BAD_REQUEST", e.toString()))
                }
                val bytes = reply.body?.let { gson.toJson(it).toByteArray() } ?: ByteArray(0)
                exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
                exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
            }
        }
    }
}

fun main(args: Array<String>) {
    val server = ApiServerStub(File(args.getOrElse(1) { "stubs/data/api-data.json" }), args.getOrElse(0) { "8080" }.toInt())
    println("Stand-in API server at ${server.url}")
}
