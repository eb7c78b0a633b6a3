/*
 * Wraps a single Int result, and no meaning for its values is defined here.
 */
package com.telrinex.sdk.internal.api.responseObjects

data class ProvisioningResponse (
    val result: Int
)
