/*
 * Callback for network state changes, which can be written as a Kotlin lambda.
 */
package com.telrinex.sdk.internal.unreleasedInterfaces

fun interface ConnectivityStateListener {
    fun onStateChange(state: NetworkState)
}
