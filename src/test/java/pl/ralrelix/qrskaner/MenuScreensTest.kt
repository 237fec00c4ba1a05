/*
 * Opens the screens behind the scan screen's options menu and checks what they show and change.
 * Settings shows connection status, copyable device details and the keep-screen-on switch. Access
 * settings unlock with a password and save zone picks to the server. Help shows a contact or a
 * fallback text. Each test starts from a fresh StandIn server, and the helpers below perform taps
 * Robolectric does not drive on its own: list row clicks, dropdown picks, dialog answers and
 * toolbar navigation.
 */
package pl.ralrelix.qrskaner

import android.app.Activity
import android.content.ClipboardManager
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroupAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pl.ralrelix.qrskaner.settings.AccessSettingsActivity
import pl.ralrelix.qrskaner.settings.AccessSettingsFragment
import pl.ralrelix.qrskaner.settings.SettingsActivity
import pl.ralrelix.qrskaner.storage.TokenStorage
import stubs.HostDevice

@RunWith(RobolectricTestRunner::class)
class MenuScreensTest {
    private lateinit var device: HostDevice

    @Before
    fun freshServer() {
        StandIn.fresh()
        device = HostDevice()
    }

    /**
     * By default it launches the app to the scan screen first; pass scan when that screen is
     * already open, for example after changing network or storage state.
     */
    private fun openFromMenu(item: Int, scan: ScanActivity = device.atScanScreen()): Activity {
        shadowOf(scan).clickMenuItem(item)
        device.settle()
        return device.top
    }

    @Test
    fun settingsShowStatusDeviceAndVersionAndTheSwitchReachesTheScanScreen() {
        val settings = openFromMenu(R.id.action_settings)
        // The API line starts with a checking placeholder that is replaced once the check returns,
        // so any other text means the answer arrived.
        device.waitFor { it.text(R.id.apiStatusTv) != "API: sprawdzam..." }
        assertEquals("Internet: ONLINE", settings.text(R.id.internetStatusTv))
        assertEquals("API: ONLINE", settings.text(R.id.apiStatusTv))

        val fragment = (settings as SettingsActivity).supportFragmentManager.fragments.single() as PreferenceFragmentCompat
        assertEquals("Bramka Północna 1", fragment.summary("pref_device_name"))
        assertEquals(device.androidId, fragment.summary("pref_device_id"))
        assertEquals("1.0 (1)", fragment.summary("pref_app_version"))
        // Tapping the name or id row copies its summary to the clipboard.
        settings.clickRow(fragment, "pref_device_name")
        val clipboard = device.app.getSystemService(ClipboardManager::class.java)
        assertEquals("Bramka Północna 1", clipboard.primaryClip!!.getItemAt(0).text)
        settings.clickRow(fragment, "pref_device_id")
        assertEquals(device.androidId, clipboard.primaryClip!!.getItemAt(0).text)

        // The switch takes effect on the scan screen: after the toolbar's up button returns there,
        // its window carries the keep-screen-on flag.
        settings.clickRow(fragment, "pref_keep_screen_on")
        settings.findViewById<Toolbar>(R.id.toolbar).clickNavigation()
        device.settle()
        assertTrue(device.top.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    private fun Activity.clickRow(fragment: PreferenceFragmentCompat, key: String) {
        val list = fragment.listView
        // The list creates no row views until it is measured and laid out; the 1080 by 2000 box
        // gives the rows view holders, without which findViewHolderForAdapterPosition returns
        // null.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 2000)
        val position = (list.adapter as PreferenceGroupAdapter).getPreferenceAdapterPosition(key)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        device.settle()
    }

    @Test
    fun settingsOfflineAndWithoutAStoredName() {
        val scan = device.atScanScreen()
        device.setOnline(false)
        StandIn.down()
        // Clearing storage removes the stored device name, so its row shows a dash and tapping it
        // leaves the clipboard empty.
        TokenStorage(device.app).clear()
        val settings = openFromMenu(R.id.action_settings, scan) as SettingsActivity
        device.waitFor { it.text(R.id.apiStatusTv) != "API: sprawdzam..." }
        assertEquals("Internet: OFFLINE", settings.text(R.id.internetStatusTv))
        assertEquals("API: OFFLINE", settings.text(R.id.apiStatusTv))

        val fragment = settings.supportFragmentManager.fragments.single() as PreferenceFragmentCompat
        assertEquals("—", fragment.summary("pref_device_name"))
        settings.clickRow(fragment, "pref_device_name")
        assertNull(device.app.getSystemService(ClipboardManager::class.java).primaryClip)
    }

    @Test
    fun accessSettingsUnlockWithTheMenuPasswordAndSavePicksOnTheServer() {
        val access = openFromMenu(R.id.action_access) as AccessSettingsActivity
        // The selectors are filled once the server lookup ends, which the progress indicator going
        // away signals.
        device.waitFor { access.findViewById<View>(R.id.loadingProgress).visibility == View.GONE }
        val zone = access.findViewById<AutoCompleteTextView>(R.id.zoneSelector)
        assertEquals("Strefa A", zone.text.toString())
        assertEquals("Parking P1", access.text(R.id.areaSelector))
        // The zone dropdown offers three choices from the server data.
        assertEquals(3, zone.adapter.count)

        access.findViewById<View>(R.id.unlockButton).performClick()
        // A wrong password only shows a toast; the zone input stays disabled until the right one
        // is given.
        answerPasswordDialog("4321")
        assertEquals("Nieprawidłowe hasło", ShadowToast.getTextOfLatestToast())
        assertFalse(access.findViewById<View>(R.id.zoneInputLayout).isEnabled)

        access.findViewById<View>(R.id.unlockButton).performClick()
        answerPasswordDialog("1234")
        assertTrue(zone.isEnabled)
        // Picking a zone saves it to the server straight away, with no separate save step.
        zone.pick(1)
        device.waitFor { ShadowToast.getTextOfLatestToast() == "Zaktualizowano na serwerze" }
        assertEquals("Strefa B", StandIn.server.device(device.androidId)!!.zone)

        access.findViewById<Toolbar>(R.id.toolbar).clickNavigation()
        device.settle()
        // Back on the scan screen, the zone row shows the newly saved zone.
        assertEquals("Strefa B", device.top.findViewById<View>(R.id.zoneRow).text(R.id.info_value))
    }

    @Test
    fun accessSettingsRefusedByTheServerKeepTheStoredValues() {
        // With no area on the server, the screen shows a dash in the area field.
        StandIn.server.device(device.androidId)!!.area = null
        val access = openFromMenu(R.id.action_access) as AccessSettingsActivity
        access.findViewById<View>(R.id.unlockButton).performClick()
        answerPasswordDialog("1234")
        // The empty area shows as "—", which the server does not accept.
        access.findViewById<AutoCompleteTextView>(R.id.zoneSelector).pick(2)
        device.waitFor { ShadowToast.getTextOfLatestToast() == "Błąd zapisu na serwerze" }
        // After the server refuses, both the stored and the server zone keep their old value.
        assertEquals("Strefa A", TokenStorage(device.app).getString("ZONE"))
        assertEquals("Strefa A", StandIn.server.device(device.androidId)!!.zone)
    }

    @Test
    fun accessSettingsFragmentEditsTheAssignmentWhereverItIsPlaced() {
        device.atScanScreen()
        // A bare AppCompatActivity hosts the fragment, so the edit flow is shown to work outside
        // AccessSettingsActivity.
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = AccessSettingsFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()

        fragment.findPreference<Preference>("pref_change_settings")!!.performClick()
        answerPasswordDialog("1234")
        // The edit dialog is recognized by its zoneInput field, and then the latest dialog is
        // taken as that dialog.
        val edit = device.waitFor { ShadowDialog.getLatestDialog().findViewById<View>(R.id.zoneInput) != null }
            .let { ShadowDialog.getLatestDialog() as AlertDialog }
        val zoneInput = edit.findViewById<AutoCompleteTextView>(R.id.zoneInput)!!
        assertEquals("Strefa A", zoneInput.text.toString())
        assertEquals(3, zoneInput.adapter.count)
        // A zone outside the three offered choices is accepted and saved as typed.
        zoneInput.setText("Strefa VIP")
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        device.waitFor { ShadowToast.getTextOfLatestToast() == "Ustawienia zaktualizowane pomyślnie" }
        assertEquals("Strefa VIP", TokenStorage(device.app).getString("ZONE"))
        assertEquals("Strefa VIP", StandIn.server.device(device.androidId)!!.zone)
    }

    @Test
    fun helpShowsTheStoredContactOrTheLayoutTextsAndClosesFromTheToolbar() {
        val help = openFromMenu(R.id.action_help)
        assertEquals("Jan Kowalski", help.text(R.id.helpNameTv))
        assertEquals("+48 600 100 200", help.text(R.id.helpPhoneTv))
        help.findViewById<Toolbar>(R.id.toolbar).clickNavigation()
        device.settle()
        assertEquals(ScanActivity::class.java, device.top.javaClass)

        // Once the server has no contact, the next help screen opened shows a fallback text in the
        // name field.
        StandIn.server.device(device.androidId)!!.helpContact = null
        val withoutContact = openFromMenu(R.id.action_help)
        assertEquals("Brak kontaktu pomocy", withoutContact.text(R.id.helpNameTv))
    }

    /** Types into the latest dialog's text field and presses OK. */
    private fun answerPasswordDialog(password: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Collects every EditText under the dialog's decor view; single() then fails if the dialog
        // has none or more than one.
        val fields = mutableListOf<EditText>()
        fun walk(view: View) {
            if (view is EditText) fields += view
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(dialog.window!!.decorView)
        fields.single().setText(password)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        device.settle()
    }

    /** What a tap on the dropdown's item at [index] does: its text goes in, the item listener runs. */
    private fun AutoCompleteTextView.pick(index: Int) {
        // Passing false to setText keeps the dropdown from filtering and opening. The listener
        // gets null for the parent and the view, so it must work from the position alone.
        setText(adapter.getItem(index).toString(), false)
        onItemClickListener.onItemClick(null, null, index, index.toLong())
        device.settle()
    }

    /**
     * Throws if no preference has that key or its summary is null.
     */
    private fun PreferenceFragmentCompat.summary(key: String) = findPreference<Preference>(key)!!.summary.toString()

    /**
     * The navigation button is taken to be the toolbar's first ImageButton child; first throws if
     * there is none.
     */
    private fun Toolbar.clickNavigation() =
        (0 until childCount).map { getChildAt(it) }.first { it is ImageButton }.performClick()
}
