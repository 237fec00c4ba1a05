/*
 * Scans codes through a HostDevice and checks ResultActivity's verdict. For allowed and denied
 * codes it checks the title, subtitle, strip colour, type icon and detail rows. It also checks the
 * request the server received, and that later scans reuse the same result screen. Finally it
 * checks the error view for a blocked device, a server that no longer knows the tokens, and a
 * stopped server.
 */
package pl.ralrelix.qrskaner

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.HostDevice

@RunWith(RobolectricTestRunner::class)
class ResultTest {
    private lateinit var device: HostDevice

    @Before
    fun freshServer() {
        StandIn.fresh()
        device = HostDevice()
    }

    /** Scans [code] on the screen on top and waits for its verdict. */
    private fun verdictOf(code: String): ResultActivity {
        // While verifying, the result screen shows a placeholder title; any other title means the
        // verdict has arrived.
        device.scan(code)
        return device.waitFor { it is ResultActivity && it.text(R.id.resultTitle) != "Weryfikacja..." } as ResultActivity
    }

    private fun ResultActivity.stripColor() = (findViewById<View>(R.id.statusStrip).background as ColorDrawable).color
    /**
     * The icon is identified by the drawable resource it was created from.
     */
    private fun ResultActivity.icon() = shadowOf(findViewById<ImageView>(R.id.typeIcon).drawable).createdFromResId
    private fun ResultActivity.visibility(id: Int) = findViewById<View>(id).visibility

    @Test
    fun badgeForTheDeviceZoneShowsAccessWithItsDetails() {
        device.atScanScreen()
        val result = verdictOf("CAR-0001")

        assertEquals("WJAZD", result.text(R.id.resultTitle))
        assertEquals("Identyfikator pojazdu", result.text(R.id.resultSubtitle))
        assertEquals(Color.parseColor("#4CAF50"), result.stripColor())
        assertEquals(R.drawable.ic_car, result.icon())
        val rows = result.findViewById<LinearLayout>(R.id.detailsContainer)
        // The vehicle code yields two detail rows, the first naming the vehicle.
        assertEquals(2, rows.childCount)
        assertEquals("Pojazd", rows.getChildAt(0).text(R.id.detailLabel))
        assertEquals("WA 12345", rows.getChildAt(0).text(R.id.detailValue))

        // The verify request carries area and scan place from what auth stored, plus the device's
        // location.
        val sent = StandIn.server.scans.single()
        assertEquals("Parking P1", sent["area"].asString)
        assertEquals("Wjazd główny", sent["scanPlace"].asString)
        assertEquals(21.0122, sent["location"].asJsonObject["longitude"].asDouble, 1e-9)

        result.findViewById<View>(R.id.backBtn).performClick()
        device.settle()
        // Back closes the result screen, leaving only the scan screen.
        assertEquals(listOf(ScanActivity::class.java), device.activities.map { it.javaClass })
    }

    @Test
    fun deniedCodesAndNextScansOnTheResultScreen() {
        device.atScanScreen()
        val result = verdictOf("NOPE-404")
        assertEquals("Nieznany kod", result.text(R.id.resultTitle))
        assertEquals("BRAK DOSTĘPU", result.text(R.id.resultSubtitle))
        assertEquals(Color.parseColor("#FF7C7C"), result.stripColor())
        assertEquals(R.drawable.ic_qr_code, result.icon())

        // The next code is verified in place, on the same screen.
        assertEquals(result, verdictOf("ZONE-0002"))
        assertEquals("STREFA VIP", result.text(R.id.resultTitle))
        // A zone refusal names the device's own stored zone.
        assertEquals("Brak dostępu do strefy: Strefa A", result.text(R.id.resultSubtitle))
        assertEquals(R.drawable.ic_map, result.icon())

        // An IME action works like Enter.
        result.findViewById<EditText>(R.id.hiddenInputResult).apply { append("PERS-0003") }.onEditorAction(EditorInfo.IME_ACTION_DONE)
        device.waitFor { it.text(R.id.resultTitle) == "WSTĘP" }
        assertEquals(R.drawable.ic_person, result.icon())
        // The person code has no details, so the whole card is hidden, and scanning on the result
        // screen opened no further activity.
        assertEquals(View.GONE, result.visibility(R.id.detailsCard))
        assertEquals(2, device.activities.size)
    }

    @Test
    fun serverErrorHttpErrorAndNoConnectionShowTheErrorView() {
        device.atScanScreen()
        val result = verdictOf("CAR-0001")
        // The cases run in order on the same result screen. The fresh server also clears the
        // blocked flag but no longer knows the app's tokens, and the stopped server comes last.
        val cases = listOf(
            { StandIn.server.device(device.androidId)!!.blocked = true } to "Urządzenie zablokowane",
            { StandIn.fresh(); Unit } to "Błąd serwera",
            { StandIn.down() } to "Błąd połączenia"
        )
        for ((breakIt, message) in cases) {
            breakIt()
            verdictOf("CAR-0001")
            assertEquals("BŁĄD", result.text(R.id.resultTitle))
            assertEquals(message, result.text(R.id.resultSubtitle))
            assertEquals(Color.parseColor("#FF7C7C"), result.stripColor())
            assertEquals(View.GONE, result.visibility(R.id.detailsCard))
        }
    }
}
