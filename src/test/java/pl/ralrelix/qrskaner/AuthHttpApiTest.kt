/*
 * Calls AuthHttpApi's auth, refresh and status against a fresh StandIn server through a real
 * OkHttpClient. It checks how server answers map onto AuthState and which tokens each call
 * returns.
 */
package pl.ralrelix.qrskaner

import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.ralrelix.qrskaner.util.AuthHttpApi
import pl.ralrelix.qrskaner.util.AuthState

@RunWith(RobolectricTestRunner::class)
class AuthHttpApiTest {
    private val known = "3f9a2c7d1b4e8a60"
    private lateinit var api: AuthHttpApi

    @Before
    fun client() {
        // Each test gets a new client aimed at the server StandIn just restarted on the port it
        // keeps for the whole run.
        api = AuthHttpApi(StandIn.fresh().url, OkHttpClient())
    }

    @Test
    fun authRefreshAndStatusOfAKnownDevice() {
        val auth = api.auth(known)
        assertEquals(AuthState.ALLOWED, auth.state)
        assertEquals("Bramka Północna 1", auth.deviceName)

        // Refresh returns a new access token but no refresh token, so the one from auth stays the
        // one to use.
        val refreshed = api.refresh(known, auth.refreshToken!!)
        assertEquals(AuthState.ALLOWED, refreshed.state)
        assertNotNull(refreshed.accessToken)
        assertNull(refreshed.refreshToken)

        assertEquals(AuthState.ALLOWED, api.status(refreshed.accessToken!!).state)
    }

    @Test
    fun refusalsMapToTheirStates() {
        assertEquals(AuthState.NOT_REGISTERED, api.auth("0000unknown0000").state)
        val blocked = api.auth("b10c4ed0de71ce00")
        assertEquals(AuthState.BLOCKED, blocked.state)
        assertNull(blocked.accessToken)

        val badToken = api.status("not-a-token")
        assertEquals(AuthState.ERROR, badToken.state)
        // A rejected token comes back as ERROR with the HTTP status code carried in raw, for both
        // status and refresh.
        assertEquals("401", badToken.raw)
        assertEquals("401", api.refresh(known, "not-a-token").raw)

        // With the server stopped the request cannot connect, and that failure also maps to ERROR
        // instead of throwing.
        StandIn.down()
        assertEquals(AuthState.ERROR, api.auth(known).state)
    }
}
