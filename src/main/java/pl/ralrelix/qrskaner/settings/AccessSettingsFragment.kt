/*
 * Puts editing of the device's zone, area and scan place behind a password that is stored on the
 * device. Clicking the pref_change_settings preference opens a password dialog. A matching
 * password starts a coroutine that fetches the allowed options through AuthManager and then opens
 * an edit dialog, prefilled from TokenStorage, that offers those options as suggestions. Saving
 * sends the three values to the server first and writes them to TokenStorage only when the server
 * reports success. Both helpers are created in onCreatePreferences, which must run before any
 * dialog can open.
 */
package pl.ralrelix.qrskaner.settings

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import kotlinx.coroutines.launch
import pl.ralrelix.qrskaner.R
import pl.ralrelix.qrskaner.api.ConfigOptionsResponse
import pl.ralrelix.qrskaner.auth.AuthManager
import pl.ralrelix.qrskaner.storage.TokenStorage

class AccessSettingsFragment : PreferenceFragmentCompat() {

    private lateinit var authManager: AuthManager
    private lateinit var tokenStorage: TokenStorage

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences_access, rootKey)
        tokenStorage = TokenStorage(requireContext())
        authManager = AuthManager(requireContext())

        // If the key is missing from the XML, findPreference returns null and no listener is
        // attached, so the item does nothing. Returning true marks the click as handled.
        findPreference<Preference>("pref_change_settings")?.setOnPreferenceClickListener {
            showPasswordDialog()
            true
        }
    }

    private fun showPasswordDialog() {
        val input = EditText(requireContext()).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        AlertDialog.Builder(requireContext())
            .setTitle("Wprowadź hasło administratora")
            .setView(input)
            .setPositiveButton("OK") { _, _ ->
                val entered = input.text.toString()
                // The typed text is compared with the stored password exactly as entered. Because
                // entered is a non-null String, a null stored value never matches.
                if (entered == tokenStorage.getString("MENU_PASSWORD")) {
                    // The fetch runs in the fragment's lifecycle scope, so it is cancelled if the
                    // fragment is destroyed before the response arrives. A null result counts as a
                    // failed fetch.
                    lifecycleScope.launch {
                        val options = authManager.getConfigOptions()
                        if (options != null) {
                            showEditConfigDialog(options)
                        } else {
                            toast("Nie udało się pobrać opcji konfiguracji")
                        }
                    }
                } else {
                    toast("Nieprawidłowe hasło")
                }
            }
            .setNegativeButton("Anuluj", null)
            .show()
    }

    private fun showEditConfigDialog(options: ConfigOptionsResponse) {
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_edit_config, null)
        val zoneInput = dialogView.findViewById<AutoCompleteTextView>(R.id.zoneInput)
        val areaInput = dialogView.findViewById<AutoCompleteTextView>(R.id.areaInput)
        val scanPlaceInput = dialogView.findViewById<AutoCompleteTextView>(R.id.scanPlaceInput)

        // A null list leaves that field without suggestions. The field still accepts free text, so
        // values outside the fetched options can still be saved.
        options.zones?.let { list ->
            zoneInput.setAdapter(ArrayAdapter(requireContext(), android.R.layout.simple_dropdown_item_1line, list))
        }
        options.areas?.let { list ->
            areaInput.setAdapter(ArrayAdapter(requireContext(), android.R.layout.simple_dropdown_item_1line, list))
        }
        options.scanPlaces?.let { list ->
            scanPlaceInput.setAdapter(ArrayAdapter(requireContext(), android.R.layout.simple_dropdown_item_1line, list))
        }

        // Passing false skips filtering, so prefilling the current values does not pop up the
        // suggestion list.
        zoneInput.setText(tokenStorage.getString("ZONE"), false)
        areaInput.setText(tokenStorage.getString("AREA"), false)
        scanPlaceInput.setText(tokenStorage.getString("SCAN_PLACE"), false)

        AlertDialog.Builder(requireContext())
            .setTitle("Zmień przypisanie urządzenia")
            .setView(dialogView)
            .setPositiveButton("Zapisz") { _, _ ->
                val zone = zoneInput.text.toString()
                // The three values are read when Zapisz is pressed, before the coroutine starts,
                // so they hold the user's final edits.
                val area = areaInput.text.toString()
                val scanPlace = scanPlaceInput.text.toString()
                lifecycleScope.launch {
                    // Storage is written only after the server accepts the change. On failure the
                    // previously stored assignment stays untouched.
                    val success = authManager.updateConfig(zone, area, scanPlace)
                    if (success) {
                        // Keep the stored help contact and menu password while updating the assignment
                        tokenStorage.saveConfig(
                            zone,
                            area,
                            scanPlace,
                            tokenStorage.getHelpContact(),
                            tokenStorage.getString("MENU_PASSWORD")
                        )
                        toast("Ustawienia zaktualizowane pomyślnie")
                    } else {
                        toast("Błąd aktualizacji na serwerze")
                    }
                }
            }
            .setNegativeButton("Anuluj", null)
            .show()
    }

    private fun toast(message: String) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
    }
}
