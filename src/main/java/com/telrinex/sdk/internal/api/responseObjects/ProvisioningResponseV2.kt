/*
 * Bundles six required fields, including privateKey and issuedAt, into one immutable data class.
 */
package com.telrinex.sdk.internal.api.responseObjects

data class ProvisioningResponseV2 (
    val action: String,
    val applicationId: String,
    val phone: String,
    val privateKey: String,
    val issuedAt: Long,
    val version: String
)
