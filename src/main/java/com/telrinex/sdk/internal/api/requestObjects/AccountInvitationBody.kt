/*
 * Request body holding one flag for whether an account invitation is accepted.
 */
package com.telrinex.sdk.internal.api.requestObjects

internal data class AccountInvitationBody(
    val acceptInvitation: Boolean
)
