/*
 * OkHttp interceptor that puts an account's access token on each request. On a 401 from anything
 * other than the refresh endpoint, it refreshes the session once and retries. The account is
 * chosen by URL: invitation and worker-removal endpoints use their own accounts, and everything
 * else uses the active one. The refresh runs under the instance lock and only while the failed
 * token still matches the cached one. As a result, concurrent 401s cause a single refresh and the
 * other requests simply resend with the new token.
 */
package com.telrinex.internal

import com.telrinex.sdk.internal.TelrinexLogger
import com.telrinex.sdk.internal.models.data.AuthInfoInt
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import org.koin.core.annotation.Single

@Single
internal class SessionInterceptor(
    private val sessionCache: SessionCache,
    private val sessionRepository: SessionRepository
) : Interceptor {

    private companion object {
        private const val TAG = "SDK:SessionInterceptor"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val requestWithHeaders = addSessionHeaders(chain.request())
        TelrinexLogger.getInstance().d(TAG, requestWithHeaders.url.toString())
        val response = chain.proceed(requestWithHeaders)
        // Without an active account no token was added, so any 401 reaches the caller unchanged.
        if (sessionCache.currentActiveAccount() != null) {
            if (response.code == 401 && !requestWithHeaders.url.toString().contains("auth/refresh")) {
                TelrinexLogger.getInstance().d(TAG, "Session is expired, try to refresh")
                // Read before taking the lock, this stands for the token the failing request sent.
                // Comparing it inside the lock shows whether another thread has already refreshed.
                val expiredAuthInfo: AuthInfoInt? = if (requestWithHeaders.url.toString().contains("/accountInvitation")) {
                    sessionCache.findInvitationAccount()
                } else if (requestWithHeaders.url.toString().contains("/requestRemoval/worker")) {
                    sessionCache.findDeleteAccount()
                } else {
                    sessionCache.currentActiveAccount()
                }
                // runBlocking holds the OkHttp thread while the suspending refresh runs, and the
                // lock makes a second 401 wait here until it finishes.
                synchronized(this) {
                    return runBlocking {
                        val currentAuthInfo = if (requestWithHeaders.url.toString().contains("/accountInvitation")) {
                            sessionCache.findInvitationAccount()
                        } else if (requestWithHeaders.url.toString().contains("/requestRemoval/worker")) {
                            sessionCache.findDeleteAccount()
                        } else {
                            sessionCache.currentActiveAccount()
                        }
                        // The same token means nobody has refreshed yet, so this thread does it.
                        // If two threads both saw token A and the first refreshes it to B, the
                        // second sees B and goes to the resend below.
                        if (currentAuthInfo?.accessToken != null && currentAuthInfo.accessToken == expiredAuthInfo?.accessToken) {
                            return@runBlocking when (sessionRepository.refreshSession(currentAuthInfo)) {
                                SdkStatus.SUCCESS -> {
                                    TelrinexLogger.getInstance().d(TAG, "Refresh successful after expiration, sending the original request again")
                                    // addSessionHeaders reads the cache again, so the retry
                                    // carries the new token. OkHttp proceeds again only once the 401 is closed.
                                    response.close()
                                    chain.proceed(addSessionHeaders(requestWithHeaders))
                                }
                                // On these failures the session is cleared and the original 401
                                // response is handed back to the caller.
                                SdkStatus.INVALID_TOKEN, SdkStatus.ORG_SUSPENDED, SdkStatus.INTERNAL_ERROR -> {
                                    TelrinexLogger.getInstance().w(TAG, "Unable to refresh the session")
                                    runBlocking {
                                        sessionCache.clearSession()
                                    }
                                    response
                                }
                            }
                        }
                        // Reached when another thread already changed the token: the 401 is closed
                        // and the request resent with current headers. If the account is gone, the
                        // 401 is returned.
                        if (currentAuthInfo != null) {
                            response.close()
                            chain.proceed(addSessionHeaders(requestWithHeaders))
                        } else {
                            response
                        }
                    }
                }
            }
        }
        return response
    }

    /**
     * Returns the request unchanged when there is no active account. Otherwise it replaces any
     * existing trak-access-token header, taking the token from the invitation or removal account
     * for those URLs instead of the active one.
     */
    private fun addSessionHeaders(request: Request): Request {
        if (sessionCache.currentActiveAccount() == null) {
            return request
        }
        var token = sessionCache.currentActiveAccount()?.accessToken
        if (token == null) {
            TelrinexLogger.getInstance().e(TAG, "addSessionHeaders Token is null")
        }
        if (request.url.toString().contains("/accountInvitation")) {
            token = sessionCache.findInvitationAccount().accessToken
        }
        if (request.url.toString().contains("/requestRemoval/worker")) {
            token = sessionCache.findDeleteAccount().accessToken
        }
        return request.newBuilder()
            .removeHeader("trak-access-token")
            .addHeader("trak-access-token", token!!)
            .build()
    }
}
