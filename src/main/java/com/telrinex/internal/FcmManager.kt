package com.telrinex.internal

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import com.haroldadmin.cnradapter.NetworkResponse
import com.telrinex.sdk.internal.TelrinexLogger
import com.telrinex.sdk.internal.api.API
import com.telrinex.sdk.internal.api.requestObjects.GcmRegistrationContainer
import com.telrinex.sdk.internal.unreleasedInterfaces.ConnectivityStateListener
import com.telrinex.sdk.internal.unreleasedInterfaces.NetworkState
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.annotation.Single
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Manages the FCM token and its submission to the server.
 *
 * @property api the API used to submit the token
 * @property sessionRepository a repository of users sessions
 * @property connectivityProvider a service providing current the network state
 * @property coroutinesDispatcherIO coroutine dispatcher used to handle token submissions
 * @property coroutineAppScope a coroutine scope of the application
 */
@Single
internal class FcmManager(
    private val api: API,
    private val sessionRepository: SessionRepository,
    private val connectivityProvider: ConnectivityMonitor,
    private val coroutinesDispatcherIO: CoroutineDispatcher,
    private val coroutineAppScope: CoroutineScope
) : ConnectivityStateListener {

    companion object {
        const val TAG = "SDK:FcmManager"
        //The minimum time in milliseconds between re-submissions of a pending token.
        const val REGISTER_INTERVAL: Long = 120000
    }

    //If the token has not been submitted to the server
    private var tokenPending = false

    //The time of the last re-submission of the token
    private var lastSubmitTime = 0L


    //Listen for network state changes
    override fun onStateChange(state: NetworkState) {
        //If the state is available resubmit the token if enough time has passed
        if(state is NetworkState.ConnectedState.ConnectedLegacy || state is NetworkState.ConnectedState.Connected) {
            resubmitTokenIfStale()
        }
        else if(state is NetworkState.NotConnectedState) {
            //Nothing to do until the connection returns
        }
    }

    //Resubmit the token to server if last submit has expired with a new timestamp
    @Synchronized
    private fun resubmitTokenIfStale() {
        // A resend needs both conditions: the token must still be pending, and REGISTER_INTERVAL
        // (120000 ms) must have passed. For example, with a last submit at t=0, a reconnect at 90
        // s is skipped and one at 130 s resends. Because lastSubmitTime starts at 0, the first
        // reconnect after a failed initial submit resends at once.
        if(tokenPending && System.currentTimeMillis() - lastSubmitTime > REGISTER_INTERVAL) {
            TelrinexLogger.getInstance().d(TAG, "Re-submitting token")
            // Both fields are updated inside the synchronized block before launching, so a state
            // change arriving meanwhile cannot launch a second submit. submitToken sets
            // tokenPending again if this attempt fails.
            lastSubmitTime = System.currentTimeMillis()
            tokenPending = false
            // No token is passed here, so the retry always fetches a fresh one from Firebase.
            coroutineAppScope.launch { submitToken() }
        }
    }

    suspend fun initialize() {
        TelrinexLogger.getInstance().d(TAG, "initializeSuspend")
        // A failure here leaves tokenPending true, and the listener added next picks it up on a
        // later reconnect.
        submitToken()
        connectivityProvider.addListener(this)
    }

    fun destroy() {
        TelrinexLogger.getInstance().d(TAG, "destroySuspend")
        connectivityProvider.removeListener(this)
    }

    /**
     * Submits the new fcm token to the server.
     * @param newToken optional token (defaults to fetch the newly assinged token)
     */
    suspend fun submitToken(newToken: String? = null) = withContext(coroutinesDispatcherIO) {
            TelrinexLogger.getInstance().d(TAG, "submitTokenToServer")
            var token = newToken
            if (token == null) {
                token = fetchToken()
            }

            // With no token from Firebase, the token is marked pending so a reconnect retries the
            // whole fetch.
            if (token == null) {
                tokenPending = true
                return@withContext
            }

            // The token itself is not kept. The retry after a reconnect fetches it again once a
            // session exists.
            if (sessionRepository.getAuthInfo() == null) {
                tokenPending = true
                TelrinexLogger.getInstance().d(TAG, "Inactive session, saving token")
                return@withContext
            }

            TelrinexLogger.getInstance().d(TAG, "Sending token to server")

            val response = api.workerServices.submitGcmRegistrationId(GcmRegistrationContainer(token))
            // Only Success clears the pending flag, and every failure type leaves it set for a
            // retry.
            if (response is NetworkResponse.Success) {
                tokenPending = false
                TelrinexLogger.getInstance().d(TAG, "Token submitted to server")
            } else if (response is NetworkResponse.ServerError) {
                tokenPending = true
                TelrinexLogger.getInstance().e(TAG, "Server error ${response.body} ${response.error}")
            } else if (response is NetworkResponse.NetworkError) {
                tokenPending = true
                TelrinexLogger.getInstance().d(TAG, "Network error ${response.error.message}")
            } else if (response is NetworkResponse.UnknownError) {
                tokenPending = true
                TelrinexLogger.getInstance().e(TAG, "Unknown error ${response.error.message}")
            }
        }

    /**
     * This returns null on any failure instead of throwing.
     */
    private suspend fun fetchToken(): String? = suspendCoroutine { continuation ->
            var replied = false
            FirebaseMessaging.getInstance().token
                    .addOnFailureListener { e ->
                        TelrinexLogger.getInstance()
                                .e(TAG, "Critical error in retrieving FCM token $e")
                        if (!replied) {
                            replied = true
                            continuation.resume(null)
                        }
                    }
                    .addOnCompleteListener(
                        OnCompleteListener { task ->
                            // Check if get token failed, otherwise get token
                            if (!task.isSuccessful) {
                                TelrinexLogger.getInstance().e(
                                    TAG,
                                    "Critical error in retrieving FCM token ${task.exception}"
                                )
                                if (!replied) {
                                    replied = true
                                    continuation.resume(null)
                                }
                                return@OnCompleteListener
                            }
                            if (!replied) {
                                replied = true
                                continuation.resume(task.result)
                            }
                        }
                    )
        }
}
