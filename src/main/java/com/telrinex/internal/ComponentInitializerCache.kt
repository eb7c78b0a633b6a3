package com.telrinex.internal

import com.telrinex.sdk.internal.TelrinexLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.koin.core.annotation.Single

@Single
internal class ComponentInitializerCache(coroutineAppScope: CoroutineScope) {

    private val scope = coroutineAppScope

    @get:Synchronized
    var isAuthenticated = false
        private set

    private var destroying: Boolean = false

    /**
     * Starts from isAuthenticated, which is false at construction.
     */
    private val mutableAuthState = MutableStateFlow(isAuthenticated)
    val authStateFlow: StateFlow<Boolean> = mutableAuthState

    private fun setAuthenticated(value: Boolean) {
        isAuthenticated = value

        // Publish the new state on the app scope
        scope.launch {
            mutableAuthState.emit(value)
        }
    }

    @Synchronized
    fun isDestroying() = destroying

    @Synchronized
    fun markDestroying() {
        destroying = true
    }

    @Synchronized
    fun reset() {
        setAuthenticated(true)
        destroying = false
    }

    suspend fun destroySuspend(switchAccount: Boolean) {
        TelrinexLogger.getInstance().d("SDK:ComponentInitializerCache", "destroySuspend")

        // Switching accounts keeps the authenticated state; only a full destroy reports false.
        if (!switchAccount) {
            setAuthenticated(false)
        }

        destroying = false
    }

    companion object
}
