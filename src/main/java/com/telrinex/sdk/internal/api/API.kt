/*
 * Builds the value of an HTTP Basic Authorization header by signing the login fields with
 * HMAC-SHA256, keyed by the anonymous token, and hex- and Base64-encoding the result. The class
 * also holds the Retrofit service proxy, which APIConfig creates and stores in workerServices when
 * it is constructed.
 */
package com.telrinex.sdk.internal.api

import android.util.Base64

import com.telrinex.sdk.internal.TelrinexLogger
import com.telrinex.sdk.internal.api.requestObjects.LoginBody

import java.nio.charset.StandardCharsets
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import org.koin.core.annotation.Single

@Single
internal class API {
    companion object {
        private const val TAG = "SDK:API"
    }

    /**
     * Holds the Retrofit proxy that APIConfig stores during its own construction; reading it
     * before then throws UninitializedPropertyAccessException.
     */
    lateinit var workerServices: WorkerServices

    /**
     * With no token, returns a fixed literal; otherwise returns the signed header; if Mac setup
     * throws, returns an error string instead of throwing.
     */
    fun generateBasicAuthHeader(anonymousToken: String?, loginBody: LoginBody): String {
        if (anonymousToken == null) {
            return "Basic test"
        }
        try {
            val appSecret = anonymousToken

            val mac = Mac.getInstance("HmacSHA256")
            val secretKey = SecretKeySpec(appSecret.toByteArray(), "HmacSHA256")
            mac.init(secretKey)

            // The field order, spacing, quoting and the unquoted timestamp must stay exactly as
            // written, because the HMAC covers these exact bytes and any change gives a different
            // signature.
            val bodyString =
                """{"applicationId":"${loginBody.applicationId}","nonce":"${loginBody.nonce}","password":"${loginBody.password}","phone":"${loginBody.phone}","timestamp":${loginBody.timestamp},"version":"1"}"""
            val resultHMAC = mac.doFinal(bodyString.toByteArray())
            // Hex-encode the HMAC, high nibble first
            val hmac = resultHMAC.fold("", { str, byte -> str + "${Character.forDigit((byte shr 4) and 0x0f, 16)}${Character.forDigit((byte and 0x0f), 16)}" })
            // The username part is empty, so the header is Base64 of ":" plus the 64-character hex
            // digest of the 32-byte MAC; NO_WRAP keeps it on one line.
            val key = ":${hmac}"
            return "Basic ${Base64.encodeToString(key.toByteArray(StandardCharsets.UTF_8), Base64.NO_WRAP)}"
        } catch (e: NoSuchAlgorithmException) {
            TelrinexLogger.getInstance().e(TAG, e)
            e.printStackTrace()
        } catch (e: InvalidKeyException) {
            TelrinexLogger.getInstance().e(TAG, e)
            e.printStackTrace()
        }

        // This is reached only after one of the two caught exceptions, so callers get this text in
        // place of a header.
        return "Error generating Auth header"
    }

    /**
     * Widens to Int before masking, so the sign-extended high bits are discarded; for byte 0x9A
     * (-102), -102 shr 4 is -7, and -7 and 0x0f is 9; -102 and 0x0f is 10, giving "9a".
     */
    private infix fun Byte.and(that: Int): Int = this.toInt() and that

    private infix fun Byte.shr(that: Int): Int = this.toInt() shr that
}
