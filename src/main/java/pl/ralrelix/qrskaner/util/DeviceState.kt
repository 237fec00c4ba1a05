/*
 * Gathers a snapshot of the device's battery level and last known location for requests that
 * report device state. getDeviceStateData combines two private readers, and each reader turns a
 * missing or refused reading into null instead of throwing. A caller therefore always gets a
 * DeviceStateData, possibly with every field null.
 */
package pl.ralrelix.qrskaner.util

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import androidx.core.content.ContextCompat

object DeviceState {
    /**
     * Battery levels in percent and the last known location; each is null when the device does
     * not report it.
     */
    data class DeviceStateData(
        val batteryLevel1: Int?,
        val batteryLevel2: Int?,
        val location: Location?
    )

    /**
     * The platform's battery status describes one battery, so a second battery level stays null.
     */
    fun getDeviceStateData(context: Context): DeviceStateData =
        DeviceStateData(mainBatteryLevel(context), null, lastKnownLocation(context))

    private fun mainBatteryLevel(context: Context): Int? {
        /**
         * Registering a null receiver subscribes to nothing and returns the last sticky battery
         * intent. Level is scaled to percent by scale: for example, level 174 on a scale of 200
         * gives 174 * 100 / 200 = 87.
         */
        val status = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = status?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = status?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        if (level >= 0 && scale > 0) return level * 100 / scale

        /**
         * Used only when the sticky intent is absent or lacks usable extras. A capacity outside
         * 0..100, such as a negative value the service gives when it cannot report, becomes null.
         */
        val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        val capacity = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        return if (capacity in 0..100) capacity else null
    }

    private fun lastKnownLocation(context: Context): Location? {
        // Either fine or coarse permission is enough. With neither granted, the method returns
        // null before LocationManager is touched.
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        if (!granted) return null

        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return try {
            // Picks the newest fix by timestamp across every provider that has one; if no provider
            // has a fix, the result is null.
            lm.allProviders.mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
        } catch (e: SecurityException) {
            null
        }
    }
}
