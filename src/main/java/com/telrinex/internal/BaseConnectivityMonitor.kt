/*
 * Keeps a set of connectivity listeners and registers a subclass's system callback only while that
 * set is non-empty. Adding a listener stores it, gives it the current state at once, and then may
 * register the callback. Removing a listener may unregister it. Subclasses report changes through
 * notifyStateChanged, which posts delivery onto the main thread to a snapshot of the listeners.
 */
package com.telrinex.internal

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import com.telrinex.sdk.internal.unreleasedInterfaces.ConnectivityStateListener
import com.telrinex.sdk.internal.unreleasedInterfaces.NetworkState

internal abstract class BaseConnectivityMonitor(
    context: Context
) : ConnectivityMonitor {

    /**
     * Fetched once at construction; subclasses reach it through getConnectivityManager.
     */
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val listeners = mutableSetOf<ConnectivityStateListener>()

    /**
     * True while the subclass callback is registered. It is read and written only inside
     * updateRegistration.
     */
    private var active = false

    /**
     * Registers the system callback when the first listener arrives and
     * unregisters it once the last listener is gone.
     */
    @Synchronized
    private fun updateRegistration() {
        // Decides and registers or unregisters under the lock, so concurrent adds and removes
        // change the registration once.
        val listeners = copyListeners()
        if (!active && listeners.isNotEmpty()) {
            registerCallback()
            active = true
        } else if (active && listeners.isEmpty()) {
            unregisterCallback()
            active = false
        }
    }

    protected abstract fun registerCallback()

    protected abstract fun unregisterCallback()

    /**
     * Make a copy of currently installed [ConnectivityStateListener]s
     */
    @Synchronized
    private fun copyListeners() = this.listeners.toSet()

    override fun addListener(listener: ConnectivityStateListener) {
        addListenerLocked(listener)
        // The new listener gets the current state on the calling thread before any callback is
        // registered, so it has a state before the first change arrives.
        listener.onStateChange(getNetworkState())
        updateRegistration()
    }

    protected fun getConnectivityManager() = connectivityManager

    @Synchronized
    private fun addListenerLocked(listener: ConnectivityStateListener) {
        listeners.add(listener)
    }

    @Synchronized
    private fun removeListenerLocked(listener: ConnectivityStateListener) {
        listeners.remove(listener)
    }

        override fun removeListener(listener: ConnectivityStateListener) {
            removeListenerLocked(listener)
            updateRegistration()
        }

    protected fun notifyStateChanged(state: NetworkState) {
        // A new Handler is made on each call. The listener snapshot is taken when the posted block
        // runs on the main thread, so a listener removed before then is skipped.
        Handler(Looper.getMainLooper()).post { deliverState(this@BaseConnectivityMonitor, state) }
    }

    companion object {
        private fun deliverState(
            networkMonitor: BaseConnectivityMonitor,
            state: NetworkState
        ) {
            // Iterating a copy means a listener that adds or removes listeners during its callback
            // does not change this loop.
            networkMonitor.copyListeners().forEach { listener ->
                listener.onStateChange(state)
            }
        }
    }
}
