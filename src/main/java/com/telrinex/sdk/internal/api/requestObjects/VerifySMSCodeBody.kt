/*
 * Groups a phone number, application id and code as plain strings.
 */
package com.telrinex.sdk.internal.api.requestObjects

internal data class VerifySMSCodeBody(
    val phone: String,
    val applicationId: String,
    val code: String
)
