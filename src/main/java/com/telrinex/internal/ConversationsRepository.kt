/*
 * Fetches a Twilio token and the list of available chat contacts from the worker services API,
 * running each request on the injected IO dispatcher. Both suspend functions reach the API through
 * getApi and turn each NetworkResponse outcome into a plain value: a field of the success body,
 * or, after logging, null for the token and an empty list for contacts. Callers therefore cannot
 * tell a failed request from an absent result.
 */
package com.telrinex.internal

import android.content.Context
import com.haroldadmin.cnradapter.NetworkResponse
import com.telrinex.sdk.internal.TelrinexLogger
import com.telrinex.sdk.internal.api.API
import com.telrinex.sdk.internal.unreleasedInterfaces.ChatContact
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import org.koin.core.annotation.Single

/**
 * Koin's Single annotation gives one shared instance, so both fetch methods use the same API and
 * dispatcher.
 */
@Single
internal class ConversationsRepository(
    private val context: Context,
    private val api: API,
    private val coroutinesDispatcherIO: CoroutineDispatcher
) {

    companion object {
        private const val TAG = "SDK:ConversationsRepository"
    }

    fun getApi(): API {
        return api
    }

    /**
     * Suspends the caller while the request runs on coroutinesDispatcherIO, and the value of the
     * matching when branch becomes the result.
     */
    suspend fun fetchTwilioToken(): String? = withContext(coroutinesDispatcherIO) {
        val response = getApi().workerServices.twilioToken()

        when (response) {
            is NetworkResponse.Success -> {
                response.body.token
            }

            is NetworkResponse.ServerError -> {
                TelrinexLogger.getInstance()
                    .e(TAG, "Unable to get Twilio token: ${response.body} ${response.error}")
                null
            }

            is NetworkResponse.NetworkError -> {
                // Connectivity failures log at debug level, while server and unknown errors log at
                // error level.
                TelrinexLogger.getInstance()
                    .d(TAG, "Unable to get Twilio token: ${response.error}")
                null
            }

            is NetworkResponse.UnknownError -> {
                TelrinexLogger.getInstance()
                    .e(TAG, "Unable to get Twilio token: ${response.error}")
                null
            }
        }
    }

    /**
     * On any failure this returns an empty list, which looks the same as a successful response
     * with no contacts.
     */
    suspend fun fetchChatContacts(): List<ChatContact> = withContext(coroutinesDispatcherIO) {
        val response = getApi().workerServices.chatAvailableContacts()

        when (response) {
            is NetworkResponse.Success -> {
                response.body.contacts
            }

            is NetworkResponse.ServerError -> {
                TelrinexLogger.getInstance()
                    .e(TAG, "Unable to get Twilio contacts: ${response.body} ${response.error}")
                emptyList()
            }

            is NetworkResponse.NetworkError -> {
                TelrinexLogger.getInstance()
                    .d(TAG, "Unable to get Twilio contacts: ${response.error}")
                emptyList()
            }

            is NetworkResponse.UnknownError -> {
                TelrinexLogger.getInstance()
                    .e(TAG, "Unable to get Twilio contacts: ${response.error}")
                emptyList()
            }
        }
    }
}
