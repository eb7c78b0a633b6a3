/*
 * Groups an account, a nonce and an expiration Long into one immutable value.
 */
package com.telrinex.sdk.internal.api.responseObjects

data class ProvisioningNonce (
    val account: String,
    val nonce: String,
    val expiration: Long
)
