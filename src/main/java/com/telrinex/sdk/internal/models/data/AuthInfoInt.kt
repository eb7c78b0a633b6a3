/*
 * Internal record of a signed-in session that holds the tokens, user and organization details, the
 * duty flag and the account status.
 */
package com.telrinex.sdk.internal.models.data

/**
 * Because onDuty's default sits before required parameters, leaving it out needs named arguments.
 */
data class AuthInfoInt(val accessToken: String,
                       val refreshToken: String,
                       val userId: String,
                       val organizationId: String,
                       val organizationName: String,
                       val organizationImage: String?,
                       val onDuty: Boolean = false,
                       val phoneNumber: String,
                       val accountStatus: String)
