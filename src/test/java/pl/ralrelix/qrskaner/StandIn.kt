package pl.ralrelix.qrskaner

import java.io.File
import stubs.ApiServerStub

/**
 * The stand-in API server for tests: one port for the whole run (ApiClient reads its address once),
 * a fresh server with the shipped data for each test.
 */
object StandIn {
    private val dataFile = File("stubs/data/api-data.json")
    var server = ApiServerStub(dataFile)
        private set
    private val port = server.url.substringAfterLast(':').trimEnd('/').toInt()

    init {
        System.setProperty("qrskaner.api.url", server.url)
    }

    fun fresh(): ApiServerStub {
        server.stop()
        server = ApiServerStub(dataFile, port)
        return server
    }

    fun down() = server.stop()
}
