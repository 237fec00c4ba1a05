/*
 * Keeps auth tokens, device identity and scanner configuration in one encrypted SharedPreferences
 * file, each value under a fixed string key. Key names are encrypted deterministically with
 * AES256-SIV, so the same key always finds the same stored entry, while values use AES256-GCM
 * under a master key held in the Android Keystore. HelpContact is stored as a Gson JSON string and
 * parsed back when read. Writes use apply(), so they update memory at once and reach disk in the
 * background.
 */
package pl.ralrelix.qrskaner.storage

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.gson.Gson
import pl.ralrelix.qrskaner.api.HelpContact

class TokenStorage(context: Context) {
    private val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    private val sharedPreferences: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "secret_shared_prefs",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    private val gson = Gson()

    fun saveTokens(accessToken: String, refreshToken: String) {
        sharedPreferences.edit()
            .putString("ACCESS_TOKEN", accessToken)
            .putString("REFRESH_TOKEN", refreshToken)
            .apply()
    }

    fun getAccessToken(): String? = sharedPreferences.getString("ACCESS_TOKEN", null)
    fun getRefreshToken(): String? = sharedPreferences.getString("REFRESH_TOKEN", null)

    fun saveDeviceData(deviceId: String, deviceName: String) {
        sharedPreferences.edit()
            .putString("DEVICE_ID", deviceId)
            .putString("DEVICE_NAME", deviceName)
            .apply()
    }

    fun getDeviceId(): String? = sharedPreferences.getString("DEVICE_ID", null)
    fun getDeviceName(): String? = sharedPreferences.getString("DEVICE_NAME", null)

    /**
     * All five fields are written together, so a null argument replaces any earlier value and
     * getString then returns null for that key.
     */
    fun saveConfig(zone: String?, area: String?, scanPlace: String?, helpContact: HelpContact?, menuPassword: String?) {
        sharedPreferences.edit()
            .putString("ZONE", zone)
            .putString("AREA", area)
            .putString("SCAN_PLACE", scanPlace)
            // Zapisujemy HelpContact jako JSON, aby przechować obiekt
            .putString("HELP_CONTACT", helpContact?.let { gson.toJson(it) })
            .putString("MENU_PASSWORD", menuPassword)
            .apply()
    }

    // Odczyt obiektu HelpContact z JSON
    fun getHelpContact(): HelpContact? {
        val json = sharedPreferences.getString("HELP_CONTACT", null)
        return if (json != null) {
            gson.fromJson(json, HelpContact::class.java)
        } else {
            null
        }
    }

    /**
     * Generic reader for keys without a typed getter, such as "ZONE", "AREA", "SCAN_PLACE" or
     * "MENU_PASSWORD".
     */
    fun getString(key: String): String? = sharedPreferences.getString(key, null)

    /**
     * Removes every entry in the file, including the tokens and device data.
     */
    fun clear() = sharedPreferences.edit().clear().apply()
}
