/*
 * Error response holding an optional code and a nested error message.
 */
package com.telrinex.sdk.internal.api.responseObjects

data class APIError(val code: String?, val message: APIErrorMessage)
