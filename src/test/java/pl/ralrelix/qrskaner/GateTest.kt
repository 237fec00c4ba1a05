/*
 * Launches the app through a HostDevice and follows GateActivity's outcomes. Success leads to the
 * scan screen with the gate finished, while refusals and a stopped server lead to
 * UnauthorizedActivity with a reason. Going offline leads to NoInternetActivity. The device report
 * that the server stores is also checked, with and without location permission.
 */
package pl.ralrelix.qrskaner

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.HostDevice

@RunWith(RobolectricTestRunner::class)
class GateTest {
    @Before
    fun freshServer() {
        StandIn.fresh()
    }

    @Test
    fun launcherGateAuthorizesTheDeviceAndOpensTheScanScreen() {
        val device = HostDevice()
        // launch returns the first activity shown, which must be the gate itself.
        assertEquals(GateActivity::class.java, device.launch().javaClass)
        device.waitFor { it is ScanActivity }

        // The gate finished itself, so the scan screen is the only one left.
        assertEquals(listOf(ScanActivity::class.java), device.activities.map { it.javaClass })
        val report = StandIn.server.device(device.androidId)!!.lastReport!!
        assertEquals(device.androidId, report["deviceId"].asString)
        // The battery level and latitude HostDevice reports are expected to reach the server
        // unchanged in the report.
        assertEquals(87, report["batteryLevel1"].asInt)
        assertEquals(52.2297, report["location"].asJsonObject["latitude"].asDouble, 1e-9)
    }

    @Test
    fun refusedLocationStillRunsTheChecksWithoutALocation() {
        val device = HostDevice()
        device.launch(grantLocation = false)
        device.waitFor { it is ScanActivity }
        // Without permission the location key is left out of the report entirely, and the gate
        // still reaches the scan screen.
        assertFalse(StandIn.server.device(device.androidId)!!.lastReport!!.has("location"))
    }

    @Test
    fun refusalsOpenTheRefusalScreenWithTheirReason() {
        // Each expected reason is the AuthState name the gate puts in the REASON extra.
        val cases = listOf("0000unknown0000" to "NOT_REGISTERED", "b10c4ed0de71ce00" to "BLOCKED")
        for ((id, reason) in cases) {
            val device = HostDevice(androidId = id)
            device.launch()
            val shown = device.waitFor { it is UnauthorizedActivity }
            assertEquals(reason, shown.intent.getStringExtra(UnauthorizedActivity.REASON))
            // The gate stays underneath after a failure.
            assertEquals(GateActivity::class.java, device.activities.first().javaClass)
        }
    }

    @Test
    fun serverDownIsReportedAsError() {
        StandIn.down()
        val device = HostDevice()
        device.launch()
        val shown = device.waitFor { it is UnauthorizedActivity }
        assertEquals("ERROR", shown.intent.getStringExtra(UnauthorizedActivity.REASON))
        assertEquals("Nie udało się zweryfikować dostępu. Spróbuj ponownie.", shown.text(R.id.messageTv))
        // Under the refusal screen, the gate's own status line names the connection failure.
        assertEquals("Błąd połączenia z API", device.activities.first().findViewById<TextView>(R.id.statusTv).text)
    }

    @Test
    fun noInternetOpensItsScreenAndRetryRepeatsTheWholeSequence() {
        val device = HostDevice()
        device.setOnline(false)
        device.launch()
        device.waitFor { it is NoInternetActivity }
        assertEquals("Brak internetu", device.activities.first().findViewById<TextView>(R.id.statusTv).text)

        device.setOnline(true)
        // Retry on the no-internet screen only returns to the gate; the gate's retry then runs the
        // checks again and reaches the scan screen.
        device.top.findViewById<TextView>(R.id.retryBtn).performClick()
        val gate = device.waitFor { it is GateActivity }
        gate.findViewById<TextView>(R.id.retryBtn).performClick()
        device.waitFor { it is ScanActivity }
    }
}
