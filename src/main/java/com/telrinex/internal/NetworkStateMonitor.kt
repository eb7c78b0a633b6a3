/*
 * Reports the default network's state, either connected with its capabilities or not connected.
 * getNetworkState reads the active network on demand. The registered default-network callback
 * turns capability changes and network loss into states, and the base class posts these to
 * listeners on the main thread.
 */
package com.telrinex.internal

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.telrinex.sdk.internal.unreleasedInterfaces.NetworkState

/**
 * Tracks the state of the default network.
 *
 * @see NetworkState
 */
internal class NetworkStateMonitor(context: Context) : BaseConnectivityMonitor(context) {

    private val networkCallback = ConnectivityCallback()

    override fun getNetworkState(): NetworkState {
        val capabilities = getConnectivityManager()
            .getNetworkCapabilities(getConnectivityManager().activeNetwork)

        // When no capabilities come back for the active network, the state is NotConnectedState.
        return if (capabilities != null) {
            NetworkState.ConnectedState.Connected(capabilities)
        } else {
            NetworkState.NotConnectedState
        }
    }

    override fun registerCallback() {
        // The same callback instance is later passed to unregisterNetworkCallback, so it is kept
        // in a field rather than created per call.
        getConnectivityManager().registerDefaultNetworkCallback(networkCallback)
    }

    override fun unregisterCallback() {
        getConnectivityManager().unregisterNetworkCallback(networkCallback)
    }

    private inner class ConnectivityCallback : ConnectivityManager.NetworkCallback() {

        override fun onCapabilitiesChanged(
            network: Network,
            capabilities: NetworkCapabilities
        ) {
            notifyStateChanged(NetworkState.ConnectedState.Connected(capabilities))
        }

        override fun onLost(network: Network) {
            notifyStateChanged(NetworkState.NotConnectedState)
        }
    }
}
