// STAND-IN host setup: the Application that Robolectric runs the app in (robolectric.properties), so
// that the Android Keystore stand-in is registered before any of the app's code runs.
package stubs

import android.app.Application

class StubApplication : Application() {
    override fun onCreate() {
        AndroidKeyStoreStub.install()
        super.onCreate()
    }
}
