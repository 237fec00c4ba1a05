/*
 * Shows the server's verdict on a scanned code, and lets a hardware scanner keep sending new codes
 * to the same screen. onCreate binds the views and verifies the code from the intent extra, or
 * closes the screen if there is none. It then sets up a hidden EditText whose Enter key or editor
 * action passes its trimmed text to verifyCode. verifyCode builds a request from the stored token,
 * the zone, area and place strings and the optional device location, calls the API in
 * lifecycleScope, and shows the reply through displayResult or displayErrorResult. Focus goes back
 * to the hidden field on resume, when the window gains focus and after each verification; onResume
 * also re-checks authorization.
 */
package pl.ralrelix.qrskaner

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import kotlinx.coroutines.launch
import pl.ralrelix.qrskaner.api.ApiClient
import pl.ralrelix.qrskaner.api.LocationData
import pl.ralrelix.qrskaner.api.VerifyRequest
import pl.ralrelix.qrskaner.api.VerifyResponse
import pl.ralrelix.qrskaner.auth.AuthManager
import pl.ralrelix.qrskaner.auth.AuthResult
import pl.ralrelix.qrskaner.storage.TokenStorage
import pl.ralrelix.qrskaner.util.DeviceState

class ResultActivity : AppCompatActivity(R.layout.activity_result) {

    private lateinit var authManager: AuthManager
    private lateinit var tokenStorage: TokenStorage

    // Widoki wyniku
    private lateinit var statusStrip: View
    private lateinit var typeIcon: ImageView
    private lateinit var resultTitle: TextView
    private lateinit var resultSubtitle: TextView
    private lateinit var detailsCard: MaterialCardView
    private lateinit var detailsContainer: LinearLayout
    private lateinit var backBtn: MaterialButton
    private lateinit var hiddenInput: EditText

    companion object {
        /**
         * Key of the intent string extra that holds the first code to verify.
         */
        const val CODE = "CODE"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps the soft keyboard hidden even though hiddenInput always holds focus, so scanner
        // keystrokes arrive without a keyboard covering the result.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        authManager = AuthManager(this)
        tokenStorage = TokenStorage(this)

        statusStrip = findViewById(R.id.statusStrip)
        typeIcon = findViewById(R.id.typeIcon)
        resultTitle = findViewById(R.id.resultTitle)
        resultSubtitle = findViewById(R.id.resultSubtitle)
        detailsCard = findViewById(R.id.detailsCard)
        detailsContainer = findViewById(R.id.detailsContainer)
        backBtn = findViewById(R.id.backBtn)
        hiddenInput = findViewById(R.id.hiddenInputResult)

        val code = intent.getStringExtra(CODE)
        if (code != null) {
            // Od razu przechodzimy do logiki weryfikacji
            verifyCode(code)
        } else {
            // finish() does not return from onCreate, so the scanner input and back button below
            // are still set up before the activity closes.
            finish()
        }

        setupScannerInput()
        backBtn.setOnClickListener { finish() }
    }

    private fun setupScannerInput() {
        // Uczyń input fokusem, aby skaner mógł tam wpisywać metki
        hiddenInput.requestFocus()

        // Only the key-up of Enter is consumed and treated as end of scan; every other key returns
        // false so its characters still reach the field. An Enter with only whitespace is consumed
        // but sends nothing.
        hiddenInput.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                val scannedCode = hiddenInput.text.toString().trim()
                if (scannedCode.isNotEmpty()) {
                    // The field is cleared before verifying. If both this listener and the editor
                    // action listener react to one Enter, the second finds it empty and does not
                    // send the code twice.
                    hiddenInput.text.clear()
                    verifyCode(scannedCode)
                }
                true
            } else {
                false
            }
        }

        // Reacts to any editor action id and always reports the action as handled.
        hiddenInput.setOnEditorActionListener { _, _, _ ->
            val scannedCode = hiddenInput.text.toString().trim()
            if (scannedCode.isNotEmpty()) {
                hiddenInput.text.clear()
                verifyCode(scannedCode)
            }
            true
        }
    }

    override fun onResume() {
        super.onResume()
        // Wymuś fokus na pole skanera za każdym razem, gdy ekran jest wyciągany na wierzch
        hiddenInput.requestFocus()
        checkAuthorizationOnResume()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Ekran dostał fokus - zbierz skaner!
            hiddenInput.requestFocus()
        }
    }

    // Wyrzuca z tego ekranu do GateActivity, gdy autoryzacja nie jest już ważna
    private fun checkAuthorizationOnResume() {
        // Any result other than ALLOWED opens GateActivity with NEW_TASK and CLEAR_TOP, then
        // closes this screen.
        lifecycleScope.launch {
            val result = authManager.requireAuthorized()
            if (result != AuthResult.ALLOWED) {
                val intent = Intent(this@ResultActivity, GateActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
                startActivity(intent)
                finish()
            }
        }
    }

    private fun verifyCode(code: String) {
        // Natychmiast zmień tytuł na weryfikację i wysyłaj do bazy
        resultTitle.text = "Weryfikacja..."

        lifecycleScope.launch {
            // With no stored token the header becomes just "Bearer ", and the request is still
            // sent.
            val token = tokenStorage.getAccessToken() ?: ""

            // Dołączamy lokalizację urządzenia, jeśli jest dostępna
            val deviceState = DeviceState.getDeviceStateData(this@ResultActivity)
            // Without a known location, loc stays null and the request carries none.
            val loc = deviceState.location?.let { LocationData(it.latitude, it.longitude) }

            val zone = tokenStorage.getString("ZONE")
            val area = tokenStorage.getString("AREA")
            val scanPlace = tokenStorage.getString("SCAN_PLACE")

            val request = VerifyRequest(code, zone, area, scanPlace, loc)

            try {
                // A non-2xx response shows "Błąd serwera"; any exception thrown by the call,
                // including a network failure, shows "Błąd połączenia".
                val response = ApiClient.instance.verifyCode("Bearer $token", request)
                if (response.isSuccessful) {
                    val res = response.body()
                    // An error object in a 2xx body is shown twice: as a toast and as the error
                    // screen.
                    if (res?.error != null) {
                        Toast.makeText(this@ResultActivity, res.error.message, Toast.LENGTH_SHORT).show()
                        displayErrorResult(res.error.message)
                    } else {
                        res?.let { displayResult(it) }
                    }
                } else {
                    displayErrorResult("Błąd serwera")
                }
            } catch (e: Exception) {
                displayErrorResult("Błąd połączenia")
            }

            // Przywróć fokus na ukryte pole skanera
            hiddenInput.requestFocus()
        }
    }

    private fun displayResult(response: VerifyResponse) {
        // Access counts only when it is exactly true, so null is treated as denied.
        val isSuccess = response.access == true
        // The server color is used only on success, defaulting to green; a denial is always drawn
        // red, whatever color is sent.
        val baseColorStr = if (isSuccess) response.color ?: "#7CFF7C" else "#FF7C7C"

        // Kolor paska statusu
        try {
            // parseColor throws on a malformed string such as "green-ish"; the catch then falls
            // back to plain green or red.
            statusStrip.setBackgroundColor(Color.parseColor(baseColorStr))
        } catch (e: Exception) {
            statusStrip.setBackgroundColor(if (isSuccess) Color.GREEN else Color.RED)
        }

        // Dobierz odpowiednią ikonę według typu
        val iconRes = when (response.type) {
            "badges-car" -> R.drawable.ic_car
            "badges-zone" -> R.drawable.ic_map
            "badges-plain" -> R.drawable.ic_person
            else -> R.drawable.ic_qr_code
        }
        typeIcon.setImageResource(iconRes)
        // Views are reused across scans, so the filter is cleared on success to drop a red tint
        // left by an earlier denial.
        if (!isSuccess) {
            typeIcon.setColorFilter(Color.parseColor("#FF7C7C"))
        } else {
            typeIcon.setColorFilter(null)
        }

        // Tytuł i Podtytuł
        resultTitle.text = response.title ?: "---"
        if (!isSuccess) {
            // On denial a null or empty subtitle becomes "BRAK DOSTĘPU"; on success an empty
            // subtitle stays blank.
            resultSubtitle.text = response.subtitle?.takeIf { it.isNotEmpty() } ?: "BRAK DOSTĘPU"
            resultSubtitle.setTextColor(Color.parseColor("#FF7C7C"))
        } else {
            resultSubtitle.text = response.subtitle ?: ""
            resultSubtitle.setTextColor(Color.parseColor("#B0B0B0"))
        }

        // Szczegóły w karcie
        detailsContainer.removeAllViews()
        // Old rows were removed just above so repeated scans do not pile up. Each label/value
        // entry adds one row, in the order the details are iterated.
        if (response.details != null && response.details.isNotEmpty()) {
            detailsCard.visibility = View.VISIBLE
            response.details.forEach { (label, value) ->
                addDetailRow(label, value)
            }
        } else {
            detailsCard.visibility = View.GONE
        }
    }

    /**
     * Resets every result view to the red error state. The card is only hidden, so rows from an
     * earlier result remain in the container until the next displayResult clears them.
     */
    private fun displayErrorResult(message: String) {
        statusStrip.setBackgroundColor(Color.parseColor("#FF7C7C"))
        typeIcon.setImageResource(R.drawable.ic_qr_code)
        typeIcon.setColorFilter(Color.parseColor("#FF7C7C"))
        resultTitle.text = "BŁĄD"
        resultSubtitle.text = message
        resultSubtitle.setTextColor(Color.parseColor("#FF7C7C"))
        detailsCard.visibility = View.GONE
    }

    private fun addDetailRow(label: String, value: String) {
        // Inflating with attachToRoot false applies the container's layout params without
        // attaching the row; addView then adds it.
        val row = layoutInflater.inflate(R.layout.item_detail_row, detailsContainer, false)
        row.findViewById<TextView>(R.id.detailLabel).text = label
        row.findViewById<TextView>(R.id.detailValue).text = value
        detailsContainer.addView(row)
    }
}
