/*
 * Holds the user on this screen while there is no network. The retry button and every resume check
 * connectivity and finish once it is available, returning to the screen underneath. The settings
 * button opens system settings, and onResume runs the check again when the user returns from
 * there.
 */
package pl.ralrelix.qrskaner

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import pl.ralrelix.qrskaner.util.NetworkUtils

class NoInternetActivity : AppCompatActivity(R.layout.activity_no_internet) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        findViewById<Button>(R.id.openSettingsBtn).setOnClickListener {
            startActivity(Intent(Settings.ACTION_SETTINGS))
        }

        findViewById<Button>(R.id.retryBtn).setOnClickListener {
            if (NetworkUtils.isNetworkAvailable(this)) {
                finish()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (NetworkUtils.isNetworkAvailable(this)) {
            finish()
        }
    }

    /**
     * Back is swallowed, so regaining connectivity is the only way this screen closes.
     */
    override fun onBackPressed() {
        // Disable back button
    }
}
