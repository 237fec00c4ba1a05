/*
 * Builds a label like "1.2 (34)" from the version name and long version code, using "?" when there
 * is no name.
 */
package pl.ralrelix.qrskaner.util

import android.content.Context

object AppVersion {
    fun getVersionString(context: Context): String {
        val pm = context.packageManager
        val pi = pm.getPackageInfo(context.packageName, 0)
        val name = pi.versionName ?: "?"
        val code = pi.longVersionCode
        return "$name ($code)"
    }
}
