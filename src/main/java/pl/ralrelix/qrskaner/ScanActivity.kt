/*
 * Runs the main scanning screen: codes arrive as text in a hidden, focused EditText, and each one
 * submitted with an editor action is checked with AuthManager before ResultActivity opens with it.
 * On every resume the screen reapplies the keep-screen-on preference and refocuses the hidden
 * input. It also refills the device name, zone, area and place from TokenStorage, starts a
 * one-second clock on a main-thread Handler and checks authorization, leaving for GateActivity if
 * it fails. onPause stops the clock, so ticks are only posted between a resume and the next pause.
 * A denied scan opens UnauthorizedActivity with a reason, and the toolbar menu opens access
 * settings, settings and help.
 */
package pl.ralrelix.qrskaner

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import com.google.android.material.appbar.MaterialToolbar
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import pl.ralrelix.qrskaner.auth.AuthManager
import pl.ralrelix.qrskaner.auth.AuthResult
import pl.ralrelix.qrskaner.settings.AccessSettingsActivity
import pl.ralrelix.qrskaner.settings.SettingsActivity
import pl.ralrelix.qrskaner.storage.TokenStorage

/**
 * Główny ekran skanera:
 * - ukryty EditText odbierający zeskanowane kody
 * - wiersze informacyjne (skaner, strefa, teren, miejsce, czas, kod)
 * - przycisk "Nowy Skan"
 * - przy każdym wznowieniu: sprawdzenie autoryzacji (requireAuthorized).
 */
class ScanActivity : AppCompatActivity(R.layout.activity_scan) {

    // Ukryty element Edit – "łapie" zeskanowane kody.
    private lateinit var hiddenInput: EditText

    // Przycisk
    private lateinit var newScanButton: Button

    // Wiersze info
    private lateinit var userRow: View    // Nazwa skanera
    private lateinit var zoneRow: View    // Zone
    private lateinit var areaRow: View    // Area
    private lateinit var placeRow: View   // Place
    private lateinit var timeRow: View    // Aktualny czas
    private lateinit var scanRow: View    // Zeskanowany kod

    /**
     * Bound to the main looper, so each clock tick runs on the UI thread and may write to the time
     * row directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Assigned in startTimeUpdater, which onResume always runs before onPause can call
     * stopTimeUpdater.
     */
    private lateinit var timeUpdater: Runnable

    private lateinit var authManager: AuthManager
    private lateinit var tokenStorage: TokenStorage

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // blokuj automatyczne otwarcie IME
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        )

        // Obsługa ukrytego inputa
        hiddenInput = findViewById(R.id.hiddenInput)

        // Created here because both onResume and handleScan use these before any other code runs.
        authManager = AuthManager(this)
        tokenStorage = TokenStorage(this)

        // Wiersze info
        userRow = findViewById(R.id.userRow)
        zoneRow = findViewById(R.id.zoneRow)
        areaRow = findViewById(R.id.areaRow)
        placeRow = findViewById(R.id.placeRow)
        timeRow = findViewById(R.id.timeRow)
        scanRow = findViewById(R.id.scanRow)

        newScanButton = findViewById(R.id.newScanButton)

        // The views must be found first, because every setup function reads the lateinit fields
        // assigned above.
        setupToolbar()
        setupInfoRows()
        setupScannerInput()
        setupNewScanButton()
    }

    // region UI setup

    private fun setupToolbar() {
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
    }

    private fun setupInfoRows() {

        userRow.findViewById<ImageView>(R.id.info_icon)
            .setImageResource(R.drawable.ic_person)
        userRow.findViewById<TextView>(R.id.info_label).text = "Nazwa skanera"

        zoneRow.findViewById<ImageView>(R.id.info_icon)
            .setImageResource(R.drawable.ic_map)
        zoneRow.findViewById<TextView>(R.id.info_label).text = "Ustawiona strefa"

        areaRow.findViewById<ImageView>(R.id.info_icon)
            .setImageResource(R.drawable.ic_terrain)
        areaRow.findViewById<TextView>(R.id.info_label).text = "Ustawiony teren"

        placeRow.findViewById<ImageView>(R.id.info_icon)
            .setImageResource(R.drawable.ic_help)
        placeRow.findViewById<TextView>(R.id.info_label).text = "Ustawione miejsce"

        timeRow.findViewById<ImageView>(R.id.info_icon)
            .setImageResource(R.drawable.ic_time)
        timeRow.findViewById<TextView>(R.id.info_label).text = "Aktualny czas"

        scanRow.findViewById<ImageView>(R.id.info_icon)
            .setImageResource(R.drawable.ic_qr_code)
        scanRow.findViewById<TextView>(R.id.info_label).text = "Zeskanowany kod"
        // Hidden until a scan passes the authorization check in handleScan.
        scanRow.visibility = View.GONE
    }

    private fun updateInfoViews() {
        // user
        val userName = tokenStorage.getDeviceName()
        // A missing value shows as an em dash; the same fallback is used for zone, area and place.
        userRow.findViewById<TextView>(R.id.info_value).text = userName ?: "—"

        // zone / area / place
        val zone = tokenStorage.getString("ZONE")
        zoneRow.findViewById<TextView>(R.id.info_value).text = zone ?: "—"

        val area = tokenStorage.getString("AREA")
        areaRow.findViewById<TextView>(R.id.info_value).text = area ?: "—"

        // The keys "ZONE", "AREA" and "SCAN_PLACE" must match whatever stores these values in
        // TokenStorage.
        val place = tokenStorage.getString("SCAN_PLACE")
        placeRow.findViewById<TextView>(R.id.info_value).text = place ?: "—"
    }

    private fun setupScannerInput() {
        // Focus must stay on the hidden field so that scanner input lands in it instead of another
        // view.
        hiddenInput.requestFocus()

        // Gdy zeskanowany kod zostanie wysłany (enter / done)
        hiddenInput.setOnEditorActionListener { _, _, event ->
            // A hardware Enter reaches this listener on key down and again on key up; only the
            // first one scans.
            if (event?.action != KeyEvent.ACTION_UP) handleScan(hiddenInput.text.toString())
            // Returning true marks the editor action as handled for both key events, including the
            // ignored key up.
            true
        }

    }

    private fun setupNewScanButton() {
        newScanButton.setOnClickListener {
            // Clearing without scanning: the next code starts in an empty field, and focus returns
            // to it because the click moved focus to the button.
            hiddenInput.text.clear()
            // Skan pokazuje się dopiero po zeskanowaniu,
            // więc na razie tylko czyścimy i ukrywamy wiersz skanu.
            scanRow.visibility = View.GONE
            hiddenInput.requestFocus()
        }
    }

    // endregion

    // region Lifecycle / focus

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so a change made in the settings screen takes effect on return.
        applyScreenOnSetting()
        hiddenInput.requestFocus()
        // The info rows are refreshed before the asynchronous auth check finishes, so they show
        // stored values even if the check then leaves the screen.
        updateInfoViews()
        startTimeUpdater()

        // sprawdź autoryzację
        checkAuthorizationOnResume()
    }

    private fun checkAuthorizationOnResume() {
        lifecycleScope.launch {
            // Any result other than ALLOWED counts as a failure, including ERROR.
            val authResult = authManager.requireAuthorized()
            if (authResult != AuthResult.ALLOWED) {
                // brak autoryzacji -> powrót do GateActivity
                val intent = Intent(this@ScanActivity, GateActivity::class.java).apply {
                    // With CLEAR_TOP, any activities above an existing GateActivity in the task
                    // are removed, and finish() drops this screen as well.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
                startActivity(intent)
                finish()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Without this, the self-posting runnable would keep ticking while the screen is paused.
        stopTimeUpdater()
    }

    // endregion

    // region Aktualny czas

    private fun startTimeUpdater() {
        // A new runnable is made on each resume; it posts itself again every 1000 ms through the
        // field, so removeCallbacks on that field stops the chain.
        timeUpdater = Runnable {
            val now = Date()
            // Shows day.month.year and a 24-hour hours:minutes:seconds time.
            val fmt = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault())
            timeRow.findViewById<TextView>(R.id.info_value).text = fmt.format(now)
            handler.postDelayed(timeUpdater, 1000)
        }
        handler.post(timeUpdater)
    }

    private fun stopTimeUpdater() {
        handler.removeCallbacks(timeUpdater)
    }

    // endregion

    // region Obsługa zeskanowanych kodów

    private fun handleScan(code: String) {
        // Blank or whitespace-only text returns here with no auth check and no clearing; other
        // codes go on untrimmed, so " AB1 " reaches ResultActivity with its spaces.
        if (code.trim().isEmpty()) return

        // sprawdź autoryzację przed każdym skanem
        lifecycleScope.launch {
            // Authorization is checked again for every scan, and the UI changes below wait until
            // this suspending call returns.
            val authResult = authManager.requireAuthorized()
            when (authResult) {
                AuthResult.ALLOWED -> {
                    scanRow.findViewById<TextView>(R.id.info_value).text = code
                    // The scanned code stays visible after ResultActivity opens, until the New
                    // Scan button hides the row.
                    scanRow.visibility = View.VISIBLE
                    // Otwórz ekran wyniku
                    val intent = Intent(this@ScanActivity, ResultActivity::class.java)
                    intent.putExtra(ResultActivity.CODE, code)
                    startActivity(intent)
                }

                // The reason string is the name of the AuthResult case.
                AuthResult.NOT_REGISTERED -> launchUnauthorizedActivity("NOT_REGISTERED")
                AuthResult.BLOCKED        -> launchUnauthorizedActivity("BLOCKED")
                AuthResult.ERROR          -> launchUnauthorizedActivity("ERROR")
            }

            // Runs after every outcome, so the field is emptied and refocused only once the auth
            // check has finished.
            hiddenInput.text.clear()
            hiddenInput.requestFocus()
        }
    }

    /**
     * Unlike the resume check, this keeps the scan screen in the back stack.
     */
    private fun launchUnauthorizedActivity(reason: String) {
        val intent = Intent(this, UnauthorizedActivity::class.java)
        intent.putExtra(UnauthorizedActivity.REASON, reason)
        startActivity(intent)
    }

    // endregion

    // region Menu (hamburger)

    private fun applyScreenOnSetting() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // Defaults to off when the preference has never been saved; clearing the flag undoes a
        // setting turned on earlier.
        val keepOn = prefs.getBoolean("pref_keep_screen_on", false)
        if (keepOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)

        // Ustaw kolory ikon menu na biały
        menu.findItem(R.id.action_access)?.icon?.setTint(getColor(android.R.color.white))
        menu.findItem(R.id.action_settings)?.icon?.setTint(getColor(android.R.color.white))
        menu.findItem(R.id.action_help)?.icon?.setTint(getColor(android.R.color.white))

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_access -> {
                val intent = Intent(this, AccessSettingsActivity::class.java)
                startActivity(intent)
                // Called right after startActivity, so the slide animations replace the default
                // transition for this launch.
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                true
            }
            R.id.action_settings -> {
                val intent = Intent(this, SettingsActivity::class.java)
                startActivity(intent)
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                true
            }
            R.id.action_help -> {
                val intent = Intent(this, HelpActivity::class.java)
                startActivity(intent)
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // endregion
}
