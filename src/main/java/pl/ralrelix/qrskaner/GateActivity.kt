/*
 * Gates entry to the scanner by running a fixed sequence of checks before ScanActivity can open.
 * On create and on each retry press it asks for location permission only if neither fine nor
 * coarse is held, then runs network, API and device-authorization checks in one coroutine. Each
 * failing step writes a status message and returns early, so later steps never run. Failures open
 * NoInternetActivity or UnauthorizedActivity without finishing this screen, so the retry button
 * can run the sequence again. Only an ALLOWED result opens ScanActivity and finishes the gate.
 */
package pl.ralrelix.qrskaner

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

import pl.ralrelix.qrskaner.auth.AuthManager
import pl.ralrelix.qrskaner.auth.AuthResult
import pl.ralrelix.qrskaner.util.DeviceId
import pl.ralrelix.qrskaner.util.NetworkUtils

class GateActivity : AppCompatActivity() {
    private lateinit var authManager: AuthManager
    private lateinit var statusTextView: TextView
    
    /**
     * The callback calls runGate whether or not anything was granted, so a denial still proceeds
     * to the checks. A permission missing from the result map counts as not granted, and the toast
     * appears only when one was granted.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val fineLocationGranted = permissions[Manifest.permission.ACCESS_FINE_LOCATION] ?: false
        val coarseLocationGranted = permissions[Manifest.permission.ACCESS_COARSE_LOCATION] ?: false
        
        if (fineLocationGranted || coarseLocationGranted) {
            Toast.makeText(this, "Uprawnienia przyznane właśnie teraz", Toast.LENGTH_SHORT).show()
        }
        runGate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gate)

        // The manager must be created before checkPermissionsAndRun below, because runGate starts
        // at once when permissions are already held.
        authManager = AuthManager(this)
        statusTextView = findViewById(R.id.statusTv)
        
        val retryBtn = findViewById<View>(R.id.retryBtn)
        retryBtn.setOnClickListener {
            checkPermissionsAndRun()
        }

        // Start the process with permission check
        checkPermissionsAndRun()
    }

    /**
     * Either location permission is enough. Only when both are missing does it request both and
     * return, leaving runGate to the launcher callback so the gate runs once per call.
     */
    private fun checkPermissionsAndRun() {
        val fineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarseLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        
        if (!fineLocation && !coarseLocation) {
            requestPermissionLauncher.launch(arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ))
            return
        } else {
            Toast.makeText(this, "Lokalizacja: Uprawnienia OK", Toast.LENGTH_SHORT).show()
        }

        runGate()
    }

    private fun runGate() {
        // The coroutine is bound to this activity's lifecycle. Its steps run in order: network,
        // then API reachability, then device authorization.
        lifecycleScope.launch {
            // Step 1: Network
            if (!NetworkUtils.isNetworkAvailable(this@GateActivity)) {
                statusTextView.text = "Brak internetu"
                // The gate stays open under NoInternetActivity, but nothing here reruns the checks
                // when the user comes back. Only the retry button does.
                startActivity(Intent(this@GateActivity, NoInternetActivity::class.java))
                return@launch
            }

            statusTextView.text = "Sprawdzanie połączenia z serwerem..."

            // Step 2: API Connection
            val isApiOk = authManager.checkApiConnection()
            if (!isApiOk) {
                statusTextView.text = "Błąd połączenia z API"
                // An unreachable API is reported with the same "ERROR" reason as a failed
                // authorization.
                launchUnauthorizedActivity("ERROR")
                return@launch
            }

            // Step 3: Device Authorization
            statusTextView.text = "Weryfikuję urządzenie..."
            val deviceId = DeviceId.getStableId(this@GateActivity)
            val authResult = authManager.authorizeDevice(deviceId)

            // Only ALLOWED finishes the gate. Every other result leaves it in the back stack
            // showing its status text.
            when (authResult) {
                AuthResult.ALLOWED -> {
                    startActivity(Intent(this@GateActivity, ScanActivity::class.java))
                    finish()
                }
                AuthResult.NOT_REGISTERED -> {
                    statusTextView.text = "Urządzenie nie jest zarejestrowane"
                    launchUnauthorizedActivity("NOT_REGISTERED")
                }
                AuthResult.BLOCKED -> {
                    statusTextView.text = "Urządzenie zablokowane"
                    launchUnauthorizedActivity("BLOCKED")
                }
                AuthResult.ERROR -> {
                    statusTextView.text = "Błąd autoryzacji"
                    launchUnauthorizedActivity("ERROR")
                }
            }
        }
    }

    /**
     * The reason is stored under UnauthorizedActivity.REASON so that screen can tell the failure
     * cases apart.
     */
    private fun launchUnauthorizedActivity(reason: String) {
        val intent = Intent(this, UnauthorizedActivity::class.java)
        intent.putExtra(UnauthorizedActivity.REASON, reason)
        startActivity(intent)
    }

    /**
     * Skipping the super call makes the back press do nothing, so the user cannot leave the gate
     * this way.
     */
    override fun onBackPressed() {
        // Disable back button
    }
}
