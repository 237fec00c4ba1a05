// STAND-IN: the device and the system's activity manager, under Robolectric. It gives the device a
// network, an Android ID, a battery status and a last-known location, starts the launcher activity,
// answers the permission dialog as a user would, and starts each activity that the app starts, in a
// back stack (CLEAR_TOP and SINGLE_TOP as the system treats them). An intent for another app (the
// system settings) leaves the app in the background until back is pressed.
package stubs

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities

class HostDevice(val androidId: String = "3f9a2c7d1b4e8a60") {
    val app: Application = RuntimeEnvironment.getApplication()
    private val stack = mutableListOf<ActivityController<out Activity>>()

    /** Intents for other apps, in order; the last one is on screen while [inOtherApp]. */
    val otherAppIntents = mutableListOf<Intent>()
    var inOtherApp = false
        private set

    val top: Activity get() = stack.last().get()
    val activities: List<Activity> get() = stack.map { it.get() }

    init {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, androidId)
        setOnline(true)
        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 87)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
        )
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.2297
            longitude = 21.0122
            time = System.currentTimeMillis()
        }
        shadowOf(app.getSystemService(LocationManager::class.java))
            .setLastKnownLocation(LocationManager.GPS_PROVIDER, location)
    }

    /** Whether the active network offers internet access. */
    fun setOnline(online: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Starts the manifest's launcher activity and answers its location dialog, if it shows one. */
    fun launch(grantLocation: Boolean = true): Activity {
        open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        val request = shadowOf(top).lastRequestedPermission
        if (request != null) {
            val permissions = request.requestedPermissions
            if (grantLocation) shadowOf(app).grantPermissions(*permissions)
            val result = if (grantLocation) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            top.onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { result })
        }
        settle()
        return top
    }

    /** Runs the main looper and the activity changes until [done] holds; fails after [seconds]. */
    fun waitFor(seconds: Long = 10, done: (Activity) -> Boolean): Activity {
        val deadline = System.nanoTime() + seconds * 1_000_000_000
        while (true) {
            settle()
            if (stack.isNotEmpty() && done(top)) return top
            if (System.nanoTime() > deadline) throw AssertionError("still waiting on ${describe()}")
            Thread.sleep(20)
        }
    }

    /** Back as the user presses it: out of another app, or to the top activity. */
    fun pressBack() {
        if (inOtherApp) {
            inOtherApp = false
            resumeTop()
        } else {
            // Back finishes an activity unless it is the root of the task.
            stack.forEachIndexed { i, controller -> shadowOf(controller.get()).setIsTaskRoot(i == 0) }
            top.onBackPressed()
        }
        settle()
    }

    /** Runs what the main looper has due and applies started and finished activities. */
    fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val intent = shadowOf(app).nextStartedActivity
            if (intent != null) open(intent) else if (!dropFinished()) break
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** The top screen's name and the texts it shows, one per line. */
    fun describe(): String {
        if (stack.isEmpty()) return "(no screen)"
        val texts = mutableListOf<String>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotBlank()) texts += view.text.toString()
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(top.window.decorView)
        return (listOf("Screen: ${top.javaClass.simpleName}") + texts.map { "  $it" }).joinToString("\n")
    }

    private fun open(intent: Intent) {
        // The permission dialog is answered by launch().
        if (intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) return
        val component = intent.component
        if (component == null || component.packageName != app.packageName) {
            otherAppIntents += intent
            if (!inOtherApp && stack.isNotEmpty()) stack.last().pause().stop()
            inOtherApp = true
            return
        }
        val existing = stack.indexOfLast { it.get().javaClass.name == component.className }
        if (!inOtherApp && stack.isNotEmpty()) stack.last().pause().stop()
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0 && existing >= 0) {
            while (stack.size > existing + 1) stack.removeAt(stack.size - 1).destroy()
            if (intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0) {
                stack.last().newIntent(intent)
                resumeTop()
                return
            }
            stack.removeAt(existing).destroy()
        }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(component.className) as Class<Activity>
        stack += Robolectric.buildActivity(type, intent).setup()
    }

    /** Takes finished activities off the stack; the one that comes to the top resumes. */
    private fun dropFinished(): Boolean {
        val index = stack.indexOfLast { it.get().isFinishing }
        if (index < 0) return false
        val onScreen = index == stack.size - 1 && !inOtherApp
        val controller = stack.removeAt(index)
        if (onScreen) controller.pause().stop()
        controller.destroy()
        if (onScreen && stack.isNotEmpty()) resumeTop()
        return true
    }

    /** The stopped activity on top comes back on screen. */
    private fun resumeTop() {
        stack.last().restart().resume().postResume()
    }
}
