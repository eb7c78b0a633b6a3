/*
 * Tracks whether SDK components are being initialized and whether the session is authenticated,
 * exposing authentication both as a flag and as a StateFlow. markInitializing sets the in-progress
 * flag, markInitialized clears it and reports authenticated, and destroySuspend clears it and,
 * unless switching accounts, reports unauthenticated.
 */
package com.telrinex.internal

import com.telrinex.sdk.internal.TelrinexLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.koin.core.annotation.Single

@Single
internal class ComponentInitializerCache(private val coroutineAppScope: CoroutineScope) {

    @get:Synchronized
    var isAuthenticated = false
        private set

    private var initializing: Boolean = false

    /**
     * Starts from isAuthenticated, which is false at construction.
     */
    private val mutableAuthState = MutableStateFlow(isAuthenticated)
    val authStateFlow: StateFlow<Boolean> = mutableAuthState

    private fun setAuthenticated(value: Boolean) {
        // The flag changes at once, but the flow updates only when the launched coroutine runs, so
        // readers of the two can briefly disagree.
        isAuthenticated = value

        // Publish the new state on the app scope
        coroutineAppScope.launch {
            mutableAuthState.emit(value)
        }
    }

    @Synchronized
    fun isInitializing() = initializing

    @Synchronized
    fun markInitializing() {
        initializing = true
    }

    @Synchronized
    fun markInitialized() {
        setAuthenticated(true)
        initializing = false
    }

    suspend fun destroySuspend(switchAccount: Boolean) {
        TelrinexLogger.getInstance().d("SDK:ComponentInitializerCache", "destroySuspend")

        // Switching accounts keeps the authenticated state; only a full destroy reports false.
        if (!switchAccount) {
            setAuthenticated(false)
        }

        initializing = false
    }
}
