/*
 * Request body that carries only a refresh token string.
 */
package com.telrinex.sdk.internal.api.requestObjects

internal data class RefreshToken(
    val refreshToken: String
)
