/*
 * Contract for reading the current network state and for subscribing or unsubscribing listeners to
 * its changes.
 */
package com.telrinex.internal

import com.telrinex.sdk.internal.unreleasedInterfaces.ConnectivityStateListener
import com.telrinex.sdk.internal.unreleasedInterfaces.NetworkState

interface ConnectivityMonitor {

    fun getNetworkState(): NetworkState

    fun addListener(listener: ConnectivityStateListener)

    fun removeListener(listener: ConnectivityStateListener)
}
