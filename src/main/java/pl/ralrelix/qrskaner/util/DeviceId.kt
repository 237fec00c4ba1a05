package pl.ralrelix.qrskaner.util

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import java.util.UUID

object DeviceId {
    /**
     * The system's ANDROID_ID; where the system gives none, an ID made once and kept in the app's
     * preferences, so every screen and every start sees the same value.
     */
    @SuppressLint("HardwareIds")
    fun getStableId(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        if (!androidId.isNullOrBlank()) return androidId

        val prefs = context.getSharedPreferences("device_id", Context.MODE_PRIVATE)
        return prefs.getString("FALLBACK_ID", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("FALLBACK_ID", it).commit()
        }
    }
}
