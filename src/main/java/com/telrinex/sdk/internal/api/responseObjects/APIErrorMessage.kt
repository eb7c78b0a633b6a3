/*
 * Error details with an integer error number that defaults to 0, an optional message, cause and a
 * request field that can be reassigned.
 */
package com.telrinex.sdk.internal.api.responseObjects

data class APIErrorMessage(
    val error: Int = 0,
    val message: String?,
    var request: String?,
    val cause: String?
)
