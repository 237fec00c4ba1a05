/*
 * Shows the zone, area and scan place assigned to this device, and lets a user change them after
 * entering an administrator password. On creation it displays the stored values, then fetches the
 * allowed options from AuthManager in the background to fill the three dropdowns. The unlock
 * button opens a password dialog, and the entry is compared with the menu password kept in
 * TokenStorage. A match sets isUnlocked and enables the fields. From then on, each dropdown pick
 * sends all three current values to the server and, on success, writes them back to TokenStorage.
 */
package pl.ralrelix.qrskaner.settings

import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout

import kotlinx.coroutines.launch

import pl.ralrelix.qrskaner.R
import pl.ralrelix.qrskaner.auth.AuthManager
import pl.ralrelix.qrskaner.storage.TokenStorage

class AccessSettingsActivity : AppCompatActivity() {

    private lateinit var tokenStorage: TokenStorage
    private lateinit var authManager: AuthManager

    private lateinit var zoneSelector: AutoCompleteTextView
    private lateinit var areaSelector: AutoCompleteTextView
    private lateinit var placeSelector: AutoCompleteTextView
    
    private lateinit var zoneLayout: TextInputLayout
    private lateinit var areaLayout: TextInputLayout
    private lateinit var placeLayout: TextInputLayout

    private lateinit var unlockButton: MaterialButton
    private lateinit var loadingProgress: ProgressBar
    
    /**
     * saveChanges checks this flag before saving. It lives only in this instance and is not saved
     * in the Bundle, so a recreated activity starts locked again.
     */
    private var isUnlocked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_access_settings)

        // Both helpers are created first, because loadInitialData reads TokenStorage at once and
        // starts the AuthManager request.
        tokenStorage = TokenStorage(this)
        authManager = AuthManager(this)

        // The views must be bound before loadInitialData, which writes to the lateinit selectors.
        setupViews()
        loadInitialData()
    }

    private fun setupViews() {
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener {
            finish()
        }

        zoneSelector = findViewById(R.id.zoneSelector)
        areaSelector = findViewById(R.id.areaSelector)
        placeSelector = findViewById(R.id.placeSelector)

        zoneLayout = findViewById(R.id.zoneInputLayout)
        areaLayout = findViewById(R.id.areaInputLayout)
        placeLayout = findViewById(R.id.placeInputLayout)

        unlockButton = findViewById(R.id.unlockButton)
        loadingProgress = findViewById(R.id.loadingProgress)

        unlockButton.setOnClickListener {
            showPasswordDialog()
        }

        // A pick from any dropdown saves immediately, but saveChanges ignores picks while the
        // screen is still locked.
        zoneSelector.setOnItemClickListener { _, _, _, _ -> saveChanges() }
        areaSelector.setOnItemClickListener { _, _, _, _ -> saveChanges() }
        placeSelector.setOnItemClickListener { _, _, _, _ -> saveChanges() }
    }

    /**
     * A missing key is shown as a dash. Passing false to setText stops the text from filtering or
     * opening the dropdown.
     */
    private fun loadInitialData() {
        // Pokazujemy aktualne wartości z pamięci
        zoneSelector.setText(tokenStorage.getString("ZONE") ?: "—", false)
        areaSelector.setText(tokenStorage.getString("AREA") ?: "—", false)
        placeSelector.setText(tokenStorage.getString("SCAN_PLACE") ?: "—", false)

        fetchOptions()
    }

    private fun fetchOptions() {
        loadingProgress.visibility = View.VISIBLE
        lifecycleScope.launch {
            // This call suspends inside lifecycleScope, so the work is cancelled if the activity
            // is destroyed. The spinner is hidden whatever the result.
            val options = authManager.getConfigOptions()
            loadingProgress.visibility = View.GONE

            // Null options mean the whole fetch failed. A null list inside them only leaves that
            // one selector without suggestions.
            if (options != null) {
                options.zones?.let { setupAdapter(zoneSelector, it) }
                options.areas?.let { setupAdapter(areaSelector, it) }
                options.scanPlaces?.let { setupAdapter(placeSelector, it) }
            } else {
                Toast.makeText(this@AccessSettingsActivity, "Błąd pobierania opcji z API", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun setupAdapter(view: AutoCompleteTextView, items: List<String>) {
        val adapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, items)
        view.setAdapter(adapter)
    }

    private fun showPasswordDialog() {
        val input = EditText(this)
        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        input.hint = "Hasło"

        AlertDialog.Builder(this)
            .setTitle("Odblokuj edycję")
            .setMessage("Wprowadź hasło administratora, aby zmienić przypisanie urządzenia.")
            .setView(input)
            .setPositiveButton("OK") { _, _ ->
                val password = input.text.toString()
                val savedPassword = tokenStorage.getString("MENU_PASSWORD")
                
                // The entered text is never null, so if no MENU_PASSWORD is stored, no input can
                // match and the fields stay locked.
                if (password == savedPassword) {
                    unlockFields()
                } else {
                    Toast.makeText(this, "Nieprawidłowe hasło", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Anuluj", null)
            .show()
    }

    /**
     * Enables the three input layouts and hides the unlock button, so the dialog cannot be opened
     * again in this instance.
     */
    private fun unlockFields() {
        isUnlocked = true
        zoneLayout.isEnabled = true
        areaLayout.isEnabled = true
        placeLayout.isEnabled = true
        unlockButton.visibility = View.GONE
        Toast.makeText(this, "Edycja odblokowana", Toast.LENGTH_SHORT).show()
    }

    private fun saveChanges() {
        if (!isUnlocked) return

        // All three values are sent together, whichever selector started the save, using the text
        // currently shown in each.
        val newZone = zoneSelector.text.toString()
        val newArea = areaSelector.text.toString()
        val newPlace = placeSelector.text.toString()

        lifecycleScope.launch {
            // TokenStorage is updated only after the server accepts the change, so a failed call
            // leaves the local values as they were.
            val success = authManager.updateConfig(newZone, newArea, newPlace)
            // saveConfig takes the full set of values, so the stored help contact and menu
            // password are read back and passed through unchanged.
            if (success) {
                // Po sukcesie zapisujemy też lokalnie
                tokenStorage.saveConfig(
                    newZone, 
                    newArea, 
                    newPlace, 
                    tokenStorage.getHelpContact(), 
                    tokenStorage.getString("MENU_PASSWORD")
                )
                Toast.makeText(this@AccessSettingsActivity, "Zaktualizowano na serwerze", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this@AccessSettingsActivity, "Błąd zapisu na serwerze", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
