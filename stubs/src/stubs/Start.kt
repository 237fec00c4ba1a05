// START: runs the app as its host does here. Starts the stand-in API server with its data file,
// points the app's API setting at it, then launches the manifest's launcher activity under
// Robolectric on a HostDevice (network, Android ID, battery, location; location granted when asked)
// and prints the screen that the gate reached and what it says. See README.md for the command.
// -Dqrskaner.data=FILE picks another data file; -Dqrskaner.port=N a fixed port.
package stubs

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val data = File(System.getProperty("qrskaner.data") ?: "stubs/data/api-data.json")
        val server = ApiServerStub(data, System.getProperty("qrskaner.port")?.toInt() ?: 0)
        System.setProperty("qrskaner.api.url", server.url)
        println("Stand-in API server at ${server.url} with ${data.path}")

        val device = HostDevice()
        device.launch()
        // The gate is done once another screen is on top; the last screen then loads what it shows.
        device.waitFor { it.javaClass.simpleName != "GateActivity" }
        Thread.sleep(500)
        device.settle()
        println(device.describe())
        server.stop()
    }
}
