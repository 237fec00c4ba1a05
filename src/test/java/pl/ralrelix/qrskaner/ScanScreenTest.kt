/*
 * Checks ScanActivity. A scanned code opens one ResultActivity, and the rows show what auth stored
 * next to a ticking clock. On resume the screen rereads stored values and the keep-screen-on
 * preference. A device blocked on the server is sent to the refusal screen once the four seconds
 * for which a recent ALLOWED is reused have passed.
 */
package pl.ralrelix.qrskaner

import android.view.View
import android.view.WindowManager
import androidx.preference.PreferenceManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.ralrelix.qrskaner.storage.TokenStorage
import stubs.HostDevice

@RunWith(RobolectricTestRunner::class)
class ScanScreenTest {
    private lateinit var device: HostDevice

    @Before
    fun freshServer() {
        StandIn.fresh()
        device = HostDevice()
    }

    private fun ScanActivity.row(id: Int): View = findViewById(id)

    @Test
    fun scannedCodeOpensTheResultScreenOnceAndNewScanClearsIt() {
        val scan = device.atScanScreen()
        // An empty scan opens nothing; the scan screen stays on top.
        device.scan("")
        assertEquals(ScanActivity::class.java, device.top.javaClass)

        device.scan("CAR-0001")
        device.waitFor { it is ResultActivity }
        assertEquals(listOf(ScanActivity::class.java, ResultActivity::class.java), device.activities.map { it.javaClass })
        assertEquals("CAR-0001", device.top.intent.getStringExtra(ResultActivity.CODE))

        device.pressBack()
        // After returning, the scanned code stays in its row until a new scan hides the row.
        assertEquals("CAR-0001", scan.row(R.id.scanRow).text(R.id.info_value))
        assertEquals(View.VISIBLE, scan.row(R.id.scanRow).visibility)
        scan.findViewById<View>(R.id.newScanButton).performClick()
        assertEquals(View.GONE, scan.row(R.id.scanRow).visibility)
    }

    @Test
    fun rowsShowWhatAuthStoredAndTheClockTicks() {
        // With no scan place on the server, its row shows a dash.
        StandIn.server.device(device.androidId)!!.scanPlace = null
        val scan = device.atScanScreen()
        assertEquals("Bramka Północna 1", scan.row(R.id.userRow).text(R.id.info_value))
        assertEquals("Strefa A", scan.row(R.id.zoneRow).text(R.id.info_value))
        assertEquals("Parking P1", scan.row(R.id.areaRow).text(R.id.info_value))
        assertEquals("—", scan.row(R.id.placeRow).text(R.id.info_value))

        val before = scan.row(R.id.timeRow).text(R.id.info_value)
        // A real one-second sleep changes the clock's time, and idling the looper lets the pending
        // tick redraw the row.
        Thread.sleep(1000)
        shadowOf(scan.mainLooper).idleFor(Duration.ofSeconds(1))
        assertNotEquals(before, scan.row(R.id.timeRow).text(R.id.info_value))
    }

    @Test
    fun resumeRereadsStoredValuesAndTheKeepScreenOnSwitch() {
        val scan = device.atScanScreen()
        assertEquals(0, scan.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        shadowOf(scan).clickMenuItem(R.id.action_help)
        device.settle()

        // Both changes are made while help covers the scan screen, so only the resume that back
        // triggers can pick them up.
        PreferenceManager.getDefaultSharedPreferences(device.app).edit().putBoolean("pref_keep_screen_on", true).commit()
        TokenStorage(device.app).saveConfig("Strefa B", "Hala 3", "Wyjazd", null, null)
        device.pressBack()
        assertTrue(scan.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals("Strefa B", scan.row(R.id.zoneRow).text(R.id.info_value))
    }

    @Test
    fun deviceBlockedWhileOpenIsSentBackToTheGateOnResume() {
        val scan = device.atScanScreen()
        StandIn.server.device(device.androidId)!!.blocked = true
        Thread.sleep(4100) // past the 4 s for which a recent ALLOWED is reused
        // Opening and closing help makes the scan screen resume, which runs the auth check again.
        shadowOf(scan).clickMenuItem(R.id.action_help)
        device.settle()
        device.pressBack()

        val refusal = device.waitFor { it is UnauthorizedActivity }
        assertEquals("BLOCKED", refusal.intent.getStringExtra(UnauthorizedActivity.REASON))
        // The scan screen is gone; the gate sits under the refusal screen.
        assertEquals(listOf(GateActivity::class.java, UnauthorizedActivity::class.java), device.activities.map { it.javaClass })
    }

    @Test
    fun scanByABlockedDeviceOpensTheRefusalScreen() {
        device.atScanScreen()
        StandIn.server.device(device.androidId)!!.blocked = true
        Thread.sleep(4100)
        // The scan runs the auth check first and opens the refusal screen instead of a verdict.
        device.scan("CAR-0001")

        val refusal = device.waitFor { it is UnauthorizedActivity }
        assertEquals("BLOCKED", refusal.intent.getStringExtra(UnauthorizedActivity.REASON))
        assertEquals("Aplikacja zablokowana", refusal.text(R.id.titleTv))
    }
}
