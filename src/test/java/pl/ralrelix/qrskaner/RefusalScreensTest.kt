/*
 * Checks the screens the gate opens when it cannot proceed. On UnauthorizedActivity, each refusal
 * reason shows its own fields, back does not leave the screen, and retry leaves only the gate. On
 * NoInternetActivity, the screen opens the system settings and closes on back only once a network
 * is present.
 */
package pl.ralrelix.qrskaner

import android.provider.Settings
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.ralrelix.qrskaner.util.DeviceId
import stubs.HostDevice

@RunWith(RobolectricTestRunner::class)
class RefusalScreensTest {
    @Before
    fun freshServer() {
        StandIn.fresh()
    }

    /**
     * Launches the app and returns the refusal screen the gate opens.
     */
    private fun HostDevice.refusal(): UnauthorizedActivity {
        launch()
        return waitFor { it is UnauthorizedActivity } as UnauthorizedActivity
    }

    @Test
    fun notRegisteredShowsTheStableDeviceIdSwallowsBackAndRetryBringsTheGateBack() {
        // Without an ANDROID_ID the app makes an ID of its own, and keeps showing that one.
        val device = HostDevice(androidId = "")
        val refusal = device.refusal()
        // A not-registered refusal shows the device id and hides the help contact.
        assertEquals("Brak zarejestrowanej aplikacji", refusal.text(R.id.titleTv))
        val shown = refusal.text(R.id.deviceIdTv)
        assertTrue(shown.isNotBlank())
        assertEquals(shown, DeviceId.getStableId(device.app))
        assertEquals(View.VISIBLE, refusal.findViewById<View>(R.id.deviceIdTv).visibility)
        assertEquals(View.GONE, refusal.findViewById<View>(R.id.helpNameTv).visibility)

        // Back is swallowed: the screen stays on top and is not finishing.
        device.pressBack()
        assertEquals(refusal, device.top)
        assertFalse(refusal.isFinishing)

        refusal.findViewById<View>(R.id.retryBtn).performClick()
        device.settle()
        // Retry closes the refusal screen, leaving the gate as the only activity.
        assertEquals(listOf(GateActivity::class.java), device.activities.map { it.javaClass })
    }

    @Test
    fun blockedShowsTheHelpContactThatAuthStored() {
        val refusal = HostDevice(androidId = "b10c4ed0de71ce00").refusal()
        assertEquals("Aplikacja zablokowana", refusal.text(R.id.titleTv))
        // A blocked refusal shows the help contact stored during auth and hides the device id.
        assertEquals("Anna Nowak", refusal.text(R.id.helpNameTv))
        assertEquals("+48 600 300 400", refusal.text(R.id.helpPhoneTv))
        assertEquals(View.VISIBLE, refusal.findViewById<View>(R.id.helpPhoneTv).visibility)
        assertEquals(View.GONE, refusal.findViewById<View>(R.id.deviceIdTv).visibility)
    }

    @Test
    fun noInternetScreenOpensSettingsAndClosesOnlyOnceANetworkIsThere() {
        val device = HostDevice()
        device.setOnline(false)
        device.launch()
        val screen = device.waitFor { it is NoInternetActivity }

        screen.findViewById<View>(R.id.openSettingsBtn).performClick()
        device.settle()
        // The settings button sends an intent to another app, which HostDevice records.
        assertEquals(Settings.ACTION_SETTINGS, device.otherAppIntents.last().action)
        device.pressBack() // back from the settings, still offline
        screen.findViewById<View>(R.id.retryBtn).performClick()
        // While still offline, neither retry nor back closes the screen.
        device.pressBack()
        device.settle()
        assertEquals(screen, device.top)

        screen.findViewById<View>(R.id.openSettingsBtn).performClick()
        device.settle()
        device.setOnline(true)
        // With a network present, back closes the screen and uncovers the gate.
        device.pressBack()
        assertEquals(GateActivity::class.java, device.top.javaClass)
    }
}
