/*
 * Hosts the settings screen, which has a toolbar with back navigation, a container for
 * SettingsFragment and two status lines for network and API reachability. Both lines are refreshed
 * on every onResume. The internet line is set synchronously, while the API line shows a checking
 * state until AuthManager's coroutine call returns.
 */
package pl.ralrelix.qrskaner.settings

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.launch
import pl.ralrelix.qrskaner.R
import pl.ralrelix.qrskaner.auth.AuthManager
import pl.ralrelix.qrskaner.util.NetworkUtils

class SettingsActivity : AppCompatActivity(R.layout.activity_settings) {
    private lateinit var authManager: AuthManager
    private lateinit var internetStatusTv: TextView
    private lateinit var apiStatusTv: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val toolbar: MaterialToolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        internetStatusTv = findViewById(R.id.internetStatusTv)
        apiStatusTv = findViewById(R.id.apiStatusTv)
        authManager = AuthManager(this)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener {
            // The transition override comes right after finish so that the slide animation applies
            // to this exit.
            finish()
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        }

        // On recreation the fragment manager restores the existing fragment, so adding it only on
        // first creation avoids stacking a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.settingsContainer, SettingsFragment())
                .commit()
        }
    }

    override fun onResume() {
        super.onResume()
        renderStatus()
    }

    private fun renderStatus() {
        val hasInternet = NetworkUtils.isNetworkAvailable(this)
        if (hasInternet) {
            internetStatusTv.text = "Internet: ONLINE"
            internetStatusTv.setTextColor(android.graphics.Color.parseColor("#7CFF7C"))
        } else {
            internetStatusTv.text = "Internet: OFFLINE"
            internetStatusTv.setTextColor(android.graphics.Color.parseColor("#FF7C7C"))
        }

        // Each resume launches a new check in the activity's lifecycle scope. If the activity is
        // destroyed first, the check is cancelled and the text stays at the checking state.
        lifecycleScope.launch {
            apiStatusTv.text = "API: sprawdzam..."
            apiStatusTv.setTextColor(android.graphics.Color.parseColor("#B0B0B0"))
            val apiOk = authManager.checkApiConnection()
            if (apiOk) {
                apiStatusTv.text = "API: ONLINE"
                apiStatusTv.setTextColor(android.graphics.Color.parseColor("#7CFF7C"))
            } else {
                apiStatusTv.text = "API: OFFLINE"
                apiStatusTv.setTextColor(android.graphics.Color.parseColor("#FF7C7C"))
            }
        }
    }
}
