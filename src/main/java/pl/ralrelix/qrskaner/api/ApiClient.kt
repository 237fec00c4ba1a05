package pl.ralrelix.qrskaner.api

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    /**
     * The API server's address; the system property "qrskaner.api.url" points the app at another
     * server.
     */
    val baseUrl: String = System.getProperty("qrskaner.api.url") ?: "https://api.scanner.example/"

    /**
     * Built once on first access and shared, so every call uses the same OkHttp client.
     */
    val instance: ApiService by lazy {
        // Only request lines and status codes are logged, so tokens stay out of the log
        val logging = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }
        val client = OkHttpClient.Builder()
            .addInterceptor(logging)
            .build()
        // Endpoint paths start with "/", so they resolve from the host root.
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
