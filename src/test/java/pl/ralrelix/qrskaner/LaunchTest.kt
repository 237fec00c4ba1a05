package pl.ralrelix.qrskaner

import android.Manifest
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launcherIsTheGateAndItsChecksRun() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<android.app.Activity>
        val gate = Robolectric.buildActivity(launcher, launch).setup().get()

        assertEquals(GateActivity::class.java, gate.javaClass)
        // Robolectric's default network has no internet capability, so the gate stops at step 1.
        assertEquals("Brak internetu", gate.findViewById<TextView>(R.id.statusTv).text.toString())
        assertEquals(NoInternetActivity::class.java.name, shadowOf(gate).nextStartedActivity.component!!.className)
    }
}
