/*
 * Shows a dead-end screen that explains why the device may not continue, chosen by the REASON
 * extra of the launching intent. A not-registered reason shows the device's stable ID. A blocked
 * reason shows the stored help contact, if there is one. Any other or missing reason is treated as
 * a connection failure. The retry button goes back to GateActivity and closes this screen, and
 * back presses are ignored.
 */
package pl.ralrelix.qrskaner

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import pl.ralrelix.qrskaner.storage.TokenStorage
import pl.ralrelix.qrskaner.util.DeviceId

class UnauthorizedActivity : AppCompatActivity(R.layout.activity_unauthorized) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val titleTv = findViewById<TextView>(R.id.titleTv)
        val messageTv = findViewById<TextView>(R.id.messageTv)
        val deviceLabel = findViewById<TextView>(R.id.deviceIdLabelTv)
        val deviceIdTv = findViewById<TextView>(R.id.deviceIdTv)
        val helpLabel = findViewById<TextView>(R.id.helpLabelTv)
        val helpNameTv = findViewById<TextView>(R.id.helpNameTv)
        val helpPhoneTv = findViewById<TextView>(R.id.helpPhoneTv)
        val retryBtn = findViewById<Button>(R.id.retryBtn)

        // A missing extra becomes an empty string, which matches neither named reason and so falls
        // through to the connection-error branch.
        val reason = intent.getStringExtra(REASON).orEmpty()
        val storage = TokenStorage(this)

        when (reason) {
            "NOT_REGISTERED" -> {
                titleTv.text = "Brak zarejestrowanej aplikacji"
                messageTv.text = "To urządzenie nie jest zarejestrowane w systemie."
                deviceLabel.visibility = View.VISIBLE
                deviceIdTv.visibility = View.VISIBLE
                deviceIdTv.text = DeviceId.getStableId(this)
            }
            "BLOCKED" -> {
                titleTv.text = "Aplikacja zablokowana"
                messageTv.text = "Dostęp został zablokowany dla tego urządzenia."
                val help = storage.getHelpContact()
                // Without a stored contact the help views are left untouched, so only the title
                // and message change.
                if (help != null) {
                    helpLabel.visibility = View.VISIBLE
                    helpNameTv.visibility = View.VISIBLE
                    helpPhoneTv.visibility = View.VISIBLE
                    helpNameTv.text = help.name
                    helpPhoneTv.text = help.phone
                }
            }
            else -> {
                titleTv.text = "Błąd połączenia z API"
                messageTv.text = "Nie udało się zweryfikować dostępu. Spróbuj ponownie."
            }
        }

        retryBtn.setOnClickListener {
            val intent = Intent(this, GateActivity::class.java).apply {
                // CLEAR_TOP with SINGLE_TOP reuses a GateActivity already in the back stack and
                // removes every activity above it, instead of stacking a new gate on top.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
            startActivity(intent)
            // Finishing here makes sure this screen cannot be returned to, even when no earlier
            // GateActivity existed for the flags to clear back to.
            finish()
        }
    }

    override fun onBackPressed() {
        // Block back while unauthorized
    }

    companion object {
        /**
         * Intent extra key; onCreate recognises only the values NOT_REGISTERED and BLOCKED.
         */
        const val REASON = "REASON"
    }
}
