/*
 * Handles a device's authorization with a backend reached through ApiClient, and stores tokens,
 * device data and settings in TokenStorage. authorizeDevice sends the device id, two battery
 * levels and an optional location. It saves the returned settings and, when the device is allowed,
 * its tokens. requireAuthorized then checks status with the stored access token, and an
 * invalid-token error leads through refreshIfNeeded to a new access token and a second status
 * check. Network calls run on Dispatchers.IO, and failures come back as ERROR, false or null
 * instead of exceptions.
 */
package pl.ralrelix.qrskaner.auth

import android.content.Context
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.ralrelix.qrskaner.api.ApiClient
import pl.ralrelix.qrskaner.api.AuthRequest
import pl.ralrelix.qrskaner.api.ConfigOptionsResponse
import pl.ralrelix.qrskaner.api.ConfigRequest
import pl.ralrelix.qrskaner.api.LocationData
import pl.ralrelix.qrskaner.api.RefreshRequest
import pl.ralrelix.qrskaner.storage.TokenStorage
import pl.ralrelix.qrskaner.util.DeviceState

class AuthManager(private val context: Context) {
    
    private val tokenStorage = TokenStorage(context)
    private val apiService = ApiClient.instance
    /**
     * Together with cachedStatus this forms a short in-memory cache; both are written only when a
     * status check returns ALLOWED and are never cleared.
     */
    private var lastStatusCheck: Long = 0
    private var cachedStatus: AuthResult? = null
    
    /**
     * Only tests whether a TCP connection to the base URL's host and port opens within the
     * timeout; no request is sent.
     */
    suspend fun checkApiConnection(): Boolean = withContext(Dispatchers.IO) {
        try {
            val url = URL(ApiClient.baseUrl)
            val host = url.host
            // URL.port is -1 when the URL names no port, so the scheme's default is used instead,
            // for example 443 for https.
            val port = if (url.port != -1) url.port else url.defaultPort
            
            // use closes the socket after the connect; any exception, including a timeout after
            // 2000 ms, ends in false.
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), 2000)
                true
            }
        } catch (e: Exception) {
            false
        }
    }

    suspend fun authorizeDevice(deviceId: String): AuthResult = withContext(Dispatchers.IO) {
        try {
            val stateData = DeviceState.getDeviceStateData(context)
            // Location is optional; when the device state has none, the request carries null.
            val locationData = stateData.location?.let { 
                location -> LocationData(location.latitude, location.longitude) 
            }
            
            val request = AuthRequest(
                deviceId,
                stateData.batteryLevel1,
                stateData.batteryLevel2,
                locationData
            )
            
            val response = apiService.auth(request)
            if (response.isSuccessful && response.body() != null) {
                val authResponse = response.body()!!
                
                // Settings are saved before the error and blocked checks, so a NOT_REGISTERED or
                // blocked reply still overwrites the stored values.
                tokenStorage.saveConfig(
                    authResponse.zone,
                    authResponse.area,
                    authResponse.scanPlace,
                    authResponse.helpContact,
                    authResponse.menuPassword
                )
                
                if (authResponse.error != null) {
                    when (authResponse.error.code) {
                        "NOT_REGISTERED" -> return@withContext AuthResult.NOT_REGISTERED
                        else -> return@withContext AuthResult.ERROR
                    }
                }
                
                // deviceId is a nullable flag: false means blocked, while null falls through to
                // the checks below.
                if (authResponse.deviceId == false) {
                    return@withContext AuthResult.BLOCKED
                }
                
                // All four values must be present; if deviceId is true but any token or the name
                // is missing, the result is ERROR.
                if (authResponse.deviceId == true && authResponse.accessToken != null && 
                    authResponse.refreshToken != null && authResponse.deviceName != null) {
                    
                    tokenStorage.saveTokens(authResponse.accessToken, authResponse.refreshToken)
                    tokenStorage.saveDeviceData(deviceId, authResponse.deviceName)
                    return@withContext AuthResult.ALLOWED
                }
                
                AuthResult.ERROR
            } else {
                AuthResult.ERROR
            }
        } catch (e: Exception) {
            AuthResult.ERROR
        }
    }

    suspend fun requireAuthorized(): AuthResult = withContext(Dispatchers.IO) {
        // Reuse a recent ALLOWED result instead of asking the server again
        if (System.currentTimeMillis() - lastStatusCheck < 4000 && cachedStatus == AuthResult.ALLOWED) {
            return@withContext AuthResult.ALLOWED
        }

        // A missing access token gives ERROR without a network call, for example before
        // authorizeDevice has stored one.
        val accessToken = tokenStorage.getAccessToken() ?: return@withContext AuthResult.ERROR
        
        val status = checkStatus(accessToken)
        if (status == AuthResult.ALLOWED) {
            // The timestamp is set only on ALLOWED. For example, a check at t=10000 lets calls up
            // to t=13999 reuse the result, and the call at t=14000 asks the server again.
            lastStatusCheck = System.currentTimeMillis()
            cachedStatus = AuthResult.ALLOWED
        }
        
        status
    }

    private suspend fun checkStatus(accessToken: String): AuthResult {
        return try {
            val response = apiService.getStatus("Bearer $accessToken")
            if (response.isSuccessful && response.body() != null) {
                val statusResponse = response.body()!!
                
                if (statusResponse.error != null) {
                    when (statusResponse.error.code) {
                        "NOT_REGISTERED" -> return AuthResult.NOT_REGISTERED
                        "INVALID_ACCESS_TOKEN" -> return refreshIfNeeded()
                        else -> return AuthResult.ERROR
                    }
                }
                
                // A successful reply with no error and a null deviceId is treated as ERROR.
                when (statusResponse.deviceId) {
                    true -> return AuthResult.ALLOWED
                    false -> return AuthResult.BLOCKED
                    null -> return AuthResult.ERROR
                }
            } else {
                AuthResult.ERROR
            }
        } catch (e: Exception) {
            AuthResult.ERROR
        }
    }

    /**
     * Needs the refresh token and device id that authorizeDevice saved; without either, it returns
     * ERROR.
     */
    private suspend fun refreshIfNeeded(): AuthResult {
        val refreshToken = tokenStorage.getRefreshToken()
        val deviceId = tokenStorage.getDeviceId()
        
        if (refreshToken == null || deviceId == null) {
            return AuthResult.ERROR
        }
        
        return try {
            val refreshRequest = RefreshRequest(deviceId, refreshToken)
            val response = apiService.refresh(refreshRequest)
            
            if (response.isSuccessful && response.body() != null) {
                val refreshResponse = response.body()!!
                
                if (refreshResponse.error != null) {
                    when (refreshResponse.error.code) {
                        "NOT_REGISTERED" -> return AuthResult.NOT_REGISTERED
                        "INVALID_REFRESH_TOKEN" -> return AuthResult.ERROR
                        else -> return AuthResult.ERROR
                    }
                }
                
                // Only an explicit false means blocked; null continues to the token check.
                if (refreshResponse.deviceId == false) {
                    return AuthResult.BLOCKED
                }
                
                if (refreshResponse.accessToken != null) {
                    // Only the access token changes; the stored refresh token is written back
                    // unchanged.
                    tokenStorage.saveTokens(refreshResponse.accessToken, refreshToken)
                    
                    // The final result is a new status check with the fresh token, not just the
                    // success of the refresh.
                    checkStatus(refreshResponse.accessToken)
                } else {
                    AuthResult.ERROR
                }
            } else {
                AuthResult.ERROR
            }
        } catch (e: Exception) {
            AuthResult.ERROR
        }
    }

    suspend fun updateConfig(zone: String, area: String, scanPlace: String): Boolean = withContext(Dispatchers.IO) {
        val accessToken = tokenStorage.getAccessToken() ?: return@withContext false
        
        return@withContext try {
            val request = ConfigRequest(zone, area, scanPlace)
            val response = apiService.updateConfig("Bearer $accessToken", request)
            // Returns true only when the HTTP call succeeds and the body's success field is
            // exactly true; a null body gives false.
            response.isSuccessful && response.body()?.success == true
        } catch (e: Exception) {
            false
        }
    }
    
    suspend fun getConfigOptions(): ConfigOptionsResponse? = withContext(Dispatchers.IO) {
        val accessToken = tokenStorage.getAccessToken() ?: return@withContext null
        
        return@withContext try {
            val response = apiService.getConfigOptions("Bearer $accessToken")
            if (response.isSuccessful) {
                // A successful response with an empty body also gives null, so callers cannot tell
                // it apart from a failure.
                response.body()
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }
}
