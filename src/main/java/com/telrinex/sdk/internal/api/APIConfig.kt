/*
 * Builds the shared OkHttp client and Retrofit instance once, at construction, and stores the
 * generated WorkerServices proxy in API. Each request passes through the session interceptor, then
 * a client-info interceptor, then a logging interceptor in that order. The client-info interceptor
 * replaces the platform, version, User-Agent and Content-Length headers on the way out. On the way
 * back, it adds a Content-Length header when the response has none. The User-Agent joins an app
 * segment taken from TelrinexSDKConfig with an SDK segment taken from the device's Build
 * constants.
 */
package com.telrinex.sdk.internal.api

import android.os.Build

import com.google.gson.GsonBuilder
import com.haroldadmin.cnradapter.NetworkResponseAdapterFactory
import com.telrinex.internal.SessionInterceptor
import com.telrinex.sdk.internal.TelrinexLogger
import com.telrinex.sdk.internal.TelrinexSDKConfig

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

import org.koin.core.annotation.Property
import org.koin.core.annotation.Single

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Single
internal class APIConfig(
    @Property("baseUrl")
    private val baseUrl: String,
    private val telrinexSDKConfig: TelrinexSDKConfig,
    private val sessionInterceptor: SessionInterceptor,
    private val api: API
) {
    /**
     * Null until the init block runs; because init follows this declaration, it is always set once
     * construction finishes.
     */
    var okHttpClient: OkHttpClient? = null
        private set

    /**
     * Must stay below the okHttpClient declaration: initializers run in textual order, so placing
     * init above it would let the "= null" initializer overwrite the built client.
     */
    init {
        initiateHttpClient()
    }

    private fun createClientInfoInterceptor(): Interceptor {
        return object : Interceptor {
            @Throws(IOException::class)
            override fun intercept(chain: Interceptor.Chain): Response {
                var response = chain.proceed(addClientInfoHeaders(chain.request()))
                val body = response.body
                // Only when the server sent no Content-Length does it buffer the whole body into
                // memory, which leaves the body readable from the buffer; the added value is body
                // bytes plus header bytes, so a 500-byte body with 120 bytes of headers gives
                // "620".
                if (body != null && response.header("Content-Length") == null) {
                    val source = body.source()
                    source.request(Long.MAX_VALUE)
                    val buffer = source.buffer
                    response = response
                        .newBuilder()
                        .addHeader("Content-Length", "${buffer.size + response.headers.byteCount()}")
                        .build()
                }
                return response
            }

            private fun addClientInfoHeaders(request: Request): Request {
                // Stays 0 when there is no body or contentLength() throws; OkHttp bodies of
                // unknown length report -1, which is sent as is.
                var contentLength: Long = 0
                try {
                    val requestBody = request.body
                    if (null != requestBody) {
                        contentLength = requestBody.contentLength()
                    }
                } catch (e: IOException) {
                    TelrinexLogger.getInstance().e(TAG, e)
                }
                // Each header is removed before being added so that a value set by the caller or
                // an earlier interceptor is replaced rather than duplicated.
                return request
                    .newBuilder()
                    .removeHeader("telrinex-platform")
                    .addHeader("telrinex-platform", "android")
                    .removeHeader("application-version")
                    .addHeader("application-version", "" + versionName)
                    .removeHeader("User-Agent")
                    .addHeader("User-Agent", generateUserAgentString())
                    .removeHeader("Content-Length")
                    .addHeader("Content-Length", "$contentLength")
                    .build()
            }
        }
    }

    /**
     * Adds a custom UserAgent to identify users
     */
    private fun generateUserAgentString(): String {
        // Gives, for example, "MyApp/2.3 (Linux; U; Android 14; Pixel 8 Build/AP1A)
        // Telrinex-SDK/0.11.1 (Linux; U; Android 14; Pixel 8 Build/AP1A)".
        val sb = StringBuilder()

        printUserAgentCustomApplicationString(sb)
        sb.append(" ")
        printUserAgentSDKString(sb)

        return sb.toString()
    }

    private val versionName: String
        get() = telrinexSDKConfig.versionName

    private fun initiateHttpClient() {
        val loggingInterceptor = HttpLoggingInterceptor()
        // Level NONE makes this interceptor log nothing, although it stays in the chain.
        loggingInterceptor.level = HttpLoggingInterceptor.Level.NONE

        // Interceptors run in the order they are added, so session handling sees the request
        // before the client-info headers are rewritten.
        okHttpClient = OkHttpClient.Builder()
            .addInterceptor(sessionInterceptor)
            .addInterceptor(createClientInfoInterceptor())
            .addInterceptor(loggingInterceptor)
            .build()

        // Lenient mode lets Gson accept JSON that does not strictly follow the standard, such as
        // unquoted names.
        val gsonLenient = GsonBuilder()
            .setLenient()
            .create()

        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create(gsonLenient))
            .addCallAdapterFactory(NetworkResponseAdapterFactory())
            .client(okHttpClient!!)
            .build()

        // Fills API's lateinit field; API is injected here, so the same API instance that callers
        // receive holds the proxy.
        api.workerServices = retrofit.create(WorkerServices::class.java)
    }

    private fun printUserAgentCustomApplicationString(sb: StringBuilder) {
        sb.append(telrinexSDKConfig.applicationName)
        sb.append("/")
        sb.append(telrinexSDKConfig.versionName)
        sb.append(" (Linux; U; Android ")
        val release = telrinexSDKConfig.versionRelease
        // An empty release string falls back to "1.0".
        sb.append(if (release.isNotEmpty()) release else "1.0")

        // Add the device model
        if ("REL" == telrinexSDKConfig.versionCodename) {
            // The model is added only when the configured codename is "REL".
            val model = telrinexSDKConfig.buildModel
            if (model.isNotEmpty()) {
                sb.append("; ")
                sb.append(model)
            }
        }

        // Add the id for the current build
        val id = telrinexSDKConfig.buildId
        if (id.isNotEmpty()) {
            sb.append(" Build/")
            sb.append(id)
        }
        sb.append(")")
    }

    /**
     * Same layout as the app segment, but the version is hard-coded and the release, codename,
     * model and build id come from android.os.Build rather than the config.
     */
    private fun printUserAgentSDKString(sb: StringBuilder) {
        sb.append("Telrinex-SDK/")
        sb.append("0.11.1")
        sb.append(" (Linux; U; Android ")
        val release = Build.VERSION.RELEASE
        sb.append(if (release.isNotEmpty()) release else "1.0")

        // Add the device model
        if ("REL" == Build.VERSION.CODENAME) {
            val model = Build.MODEL
            if (model.isNotEmpty()) {
                sb.append("; ")
                sb.append(model)
            }
        }

        // Add the id for the current build
        val id = Build.ID
        if (id.isNotEmpty()) {
            sb.append(" Build/")
            sb.append(id)
        }
        sb.append(")")
    }

    companion object {
        private const val TAG = "SDK:APIConfig"
    }
}
