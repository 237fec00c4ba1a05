/*
 * Shows device details on a preferences screen: the device ID, the device name saved in
 * TokenStorage, and the app version label. onCreatePreferences must inflate the preference XML and
 * create tokenStorage before setupDeviceInfo runs, because that method looks up entries by key and
 * reads the stored name. Tapping the ID or name entry copies its value to the clipboard and shows
 * a short confirmation toast.
 */
package pl.ralrelix.qrskaner.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import pl.ralrelix.qrskaner.R
import pl.ralrelix.qrskaner.storage.TokenStorage
import pl.ralrelix.qrskaner.util.AppVersion
import pl.ralrelix.qrskaner.util.DeviceId

class SettingsFragment : PreferenceFragmentCompat() {

    /**
     * Set in onCreatePreferences; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var tokenStorage: TokenStorage

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences, rootKey)

        val ctx = requireContext()
        tokenStorage = TokenStorage(ctx)

        setupDeviceInfo()
    }

    private fun setupDeviceInfo() {
        val ctx = requireContext()

        // Device ID (stabilny)
        val deviceId = DeviceId.getStableId(ctx)
        // findPreference returns null when the key is not in the XML, so the safe call skips that
        // entry without failing.
        findPreference<Preference>("pref_device_id")?.apply {
            summary = deviceId
            setOnPreferenceClickListener {
                copyToClipboard(ctx, "Device ID", deviceId)
                toast("Skopiowano identyfikator")
                true
            }
        }

        // Nazwa urządzenia – jeśli brak, wyświetl placeholder
        val deviceName = tokenStorage.getDeviceName() ?: "—"
        // The name is read once here, so a name saved later only shows up after the fragment
        // rebuilds its preferences.
        findPreference<Preference>("pref_device_name")?.apply {
            summary = deviceName
            setOnPreferenceClickListener {
                // Nothing is copied while the placeholder is shown, but returning true still marks
                // the click as handled.
                if (deviceName.isNotBlank() && deviceName != "—") {
                    copyToClipboard(ctx, "Device Name", deviceName)
                    toast("Skopiowano nazwę urządzenia")
                }
                true
            }
        }

        // Wersja aplikacji
        val version = AppVersion.getVersionString(ctx)
        // No click listener is set, so the version entry is display-only.
        findPreference<Preference>("pref_app_version")?.apply {
            summary = version
        }
    }

    private fun copyToClipboard(ctx: Context, label: String, text: String) {
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText(label, text))
    }

    private fun toast(msg: String) {
        Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
    }
}
