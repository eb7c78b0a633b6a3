/*
 * Token set with a required access token, plus an optional refresh token, user id and organization
 * id.
 */
package com.telrinex.sdk.internal.api.responseObjects

data class AuthTokens(
    val accessToken: String,
    val refreshToken: String?,
    val canChangeTemporaryPassword: Boolean,
    val userId: String?,
    val organizationId: String?
)
