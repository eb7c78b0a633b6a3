package com.telrinex.sdk.internal.api.requestObjects

/**
 * The body of the login request.
 * @property phone The phone number of the worker
 * @property applicationId Application ID assigned to this android app
 * @property password The password for the worker
 * @property timestamp Timestamp of the request
 * @property version Version string sent with the request
 * @property nonce Nonce sent with the request
 */

internal data class LoginBody(
    val phone: String,
    val applicationId: String,
    val password: String,
    val timestamp: Long,
    val version: String,
    val nonce: String)
