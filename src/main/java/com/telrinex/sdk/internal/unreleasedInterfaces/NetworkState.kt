/*
 * Models connectivity as either not connected or connected, where a connected state carries
 * NetworkCapabilities or, in its legacy form, a NetworkInfo.
 */
package com.telrinex.sdk.internal.unreleasedInterfaces

import android.net.NetworkCapabilities
import android.net.NetworkInfo

sealed class NetworkState {
    object NotConnectedState : NetworkState()

    sealed class ConnectedState : NetworkState() {
        data class Connected(
            val capabilities: NetworkCapabilities,
        ) : ConnectedState()

        data class ConnectedLegacy(
            val networkInfo: NetworkInfo,
        ) : ConnectedState()
    }
}
