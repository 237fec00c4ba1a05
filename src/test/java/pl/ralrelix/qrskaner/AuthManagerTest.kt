/*
 * Checks AuthManager.requireAuthorized on a device that has already passed the gate, so tokens are
 * stored before each test. It covers refreshing an expired access token, a refresh the server
 * refuses, and results following the server's device record once a new manager no longer reuses a
 * recent ALLOWED.
 */
package pl.ralrelix.qrskaner

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.ralrelix.qrskaner.auth.AuthManager
import pl.ralrelix.qrskaner.auth.AuthResult
import pl.ralrelix.qrskaner.storage.TokenStorage
import stubs.HostDevice

@RunWith(RobolectricTestRunner::class)
class AuthManagerTest {
    private lateinit var device: HostDevice

    @Before
    fun authorized() {
        // Access tokens live one second, so a short sleep in a test is enough to expire the stored
        // one.
        StandIn.fresh().data.accessTokenSeconds = 1
        device = HostDevice()
        device.launch()
        device.waitFor { it is ScanActivity }
    }

    @Test
    fun expiredAccessTokenIsRefreshedAndStatusAskedAgain() {
        val storage = TokenStorage(device.app)
        val expired = storage.getAccessToken()
        // 1100 ms is just past the one-second lifetime, so the stored token has expired when the
        // check starts.
        Thread.sleep(1100)

        assertEquals(AuthResult.ALLOWED, runBlocking { AuthManager(device.app).requireAuthorized() })
        assertNotEquals(expired, storage.getAccessToken())
    }

    @Test
    fun refusedRefreshEndsInError() {
        // A restarted server knows neither token: status refuses the access token, refresh the other.
        StandIn.fresh()
        assertEquals(AuthResult.ERROR, runBlocking { AuthManager(device.app).requireAuthorized() })
    }

    @Test
    fun statusFollowsTheDeviceStateOnTheServerPastTheReuseWindow() {
        val manager = AuthManager(device.app)
        assertEquals(AuthResult.ALLOWED, runBlocking { manager.requireAuthorized() })
        StandIn.server.device(device.androidId)!!.blocked = true
        // A recent ALLOWED is reused without asking the server; a new manager asks.
        assertEquals(AuthResult.ALLOWED, runBlocking { manager.requireAuthorized() })
        assertEquals(AuthResult.BLOCKED, runBlocking { AuthManager(device.app).requireAuthorized() })
        // With the record gone, the server answers as it does for an unknown device.
        StandIn.server.data.devices.removeIf { it.id == device.androidId }
        assertEquals(AuthResult.NOT_REGISTERED, runBlocking { AuthManager(device.app).requireAuthorized() })
    }
}
