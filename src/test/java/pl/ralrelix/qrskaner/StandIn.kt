package pl.ralrelix.qrskaner

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.io.File
import stubs.ApiServerStub
import stubs.HostDevice

/**
 * The stand-in API server for tests: one port for the whole run (ApiClient reads its address once),
 * a fresh server with the shipped data for each test.
 */
object StandIn {
    private val dataFile = File("stubs/data/api-data.json")
    var server = ApiServerStub(dataFile)
        private set
    private val port = server.url.substringAfterLast(':').trimEnd('/').toInt()

    init {
        System.setProperty("qrskaner.api.url", server.url)
    }

    fun fresh(): ApiServerStub {
        server.stop()
        server = ApiServerStub(dataFile, port)
        return server
    }

    fun down() = server.stop()
}

/** Launches the app from its launcher and waits for the gate to open the scan screen. */
fun HostDevice.atScanScreen(): ScanActivity {
    launch()
    return waitFor { it is ScanActivity } as ScanActivity
}

/** What a hardware scanner does: the code arrives in the focused input, then Enter goes down and up. */
fun HostDevice.scan(code: String) {
    (top.window.decorView.findFocus() as EditText).append(code)
    top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
    top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
    settle()
}

fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun Activity.text(id: Int): String = window.decorView.text(id)
