/*
 * Holds an optional Twilio token that defaults to null when it is not supplied.
 */
package com.telrinex.sdk.internal.api.responseObjects

data class TwilioTokenResponse(
    val token: String? = null
)
