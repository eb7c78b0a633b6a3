/*
 * Request body holding one flag for whether the account is removed.
 */
package com.telrinex.sdk.internal.api.requestObjects

internal data class DeleteAccountBody(
    val removeAccount: Boolean
)
