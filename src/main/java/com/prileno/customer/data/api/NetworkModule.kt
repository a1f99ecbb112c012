/*
 * Builds one lazily created Retrofit ApiService over an OkHttp client whose first interceptor
 * rewrites every request. It replaces the scheme, host and port with AppConfig's base URL,
 * attaches the session token, and posts connection errors to AppConfig. A 401 clears the session,
 * except on the three PIN endpoints. The logging interceptor is added second, so it sees the
 * already-rewritten request, with Authorization redacted.
 */
package com.prileno.customer.data.api

import com.prileno.customer.BuildConfig
import com.prileno.customer.DigiParchiCustomerApp
import com.prileno.customer.utils.AppConfig
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object NetworkModule {

    // ────────────────────────────────────────────────────────
    // 🔥 INTERCEPTOR: DYNAMIC URL INJECTION + AUTH TOKEN + ERROR HANDLING
    // ────────────────────────────────────────────────────────
    private val dynamicHostAndAuthInterceptor = Interceptor { chain ->
        val originalRequest = chain.request()
        // The builder starts from the original request, so its method, body and existing headers
        // are kept.
        val builder = originalRequest.newBuilder()

        // 1. Dynamic Host Injection from the configured base URL
        val currentBaseUrl = AppConfig.getBaseUrl().toHttpUrlOrNull()
        if (currentBaseUrl != null) {
            val urlBuilder = originalRequest.url.newBuilder()
                .scheme(currentBaseUrl.scheme)
                .host(currentBaseUrl.host)
                .port(currentBaseUrl.port)
            builder.url(urlBuilder.build())
        }

        // 2. Automatically Inject Bearer Token (only if token exists)
        val session = DigiParchiCustomerApp.instance.sessionManager
        val token = session.getToken()
        // With a null or empty token, the request is sent with no Authorization header.
        if (!token.isNullOrEmpty()) {
            builder.addHeader("Authorization", "Bearer $token")
        }
        builder.addHeader("Accept", "application/json")

        val newRequest = builder.build()

        // 3. Execute and intercept exceptions/responses
        val response = try {
            chain.proceed(newRequest)
        } catch (e: IOException) {
            // Connection failures or timeouts
            AppConfig.postNetworkError("Cannot connect to server. Please check your internet connection.")
            // Rethrowing means a suspend ApiService call throws instead of returning a Response,
            // even though the error was already posted.
            throw e // Re-throw so the caller can handle it
        } catch (e: Exception) {
            AppConfig.postNetworkError(e.localizedMessage ?: "Unexpected network error occurred")
            throw e
        }

        // The paths are matched with endsWith on the encoded path, so any prefix before /api/...
        // still matches.
        val path = newRequest.url.encodedPath
        val isChangePin = path.endsWith("/api/auth/change-pin")
        val isRecoverVerify = path.endsWith("/api/auth/recover-pin/verify")
        val isRecoverInit = path.endsWith("/api/auth/recover-pin/init")
        val skipSessionClearOn401 = isChangePin || isRecoverVerify || isRecoverInit
        // A 401 on any other path logs the user out. Only a successful response clears a posted
        // error, so other non-2xx codes leave it in place.
        if (response.code == 401 && !skipSessionClearOn401) {
            session.clearSession()
        } else if (response.isSuccessful) {
            AppConfig.clearNetworkError()
        }
        response
    }

    // ────────────────────────────────────────────────────────
    // OkHttp client with 25s timeouts
    // ────────────────────────────────────────────────────────
    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            // Add our dynamic URL + Token inject interceptor first
            .addInterceptor(dynamicHostAndAuthInterceptor)

            .addInterceptor(
                HttpLoggingInterceptor().apply {
                    // Full body logging only in debug builds
                    level = if (BuildConfig.DEBUG)
                        HttpLoggingInterceptor.Level.BODY
                    else
                        HttpLoggingInterceptor.Level.NONE
                    // The token is hidden from debug body logs.
                    redactHeader("Authorization")
                }
            )

            // 25 second network timeouts
            .connectTimeout(25, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .writeTimeout(25, TimeUnit.SECONDS)

            // Retry on connection failure
            .retryOnConnectionFailure(true)
            .build()
    }

    // ────────────────────────────────────────────────────────
    // Retrofit instance using the shared OkHttp client
    // ────────────────────────────────────────────────────────
    val apiService: ApiService by lazy {
        // Retrofit requires a base URL to resolve the relative paths; its host is replaced per
        // request by the interceptor whenever AppConfig's URL parses.
        Retrofit.Builder()
            .baseUrl("https://digiparchi.example/")
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
