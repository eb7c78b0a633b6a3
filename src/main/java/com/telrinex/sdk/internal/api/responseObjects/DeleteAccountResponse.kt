/*
 * Carries a non-null list of worker id strings, so an empty list is allowed but null is not.
 */
package com.telrinex.sdk.internal.api.responseObjects

data class DeleteAccountResponse (
    val includedWorkerIds: List<String>
)
