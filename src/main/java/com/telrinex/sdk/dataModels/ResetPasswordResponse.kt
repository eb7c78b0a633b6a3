/*
 * Lists four results of a password reset: one success and three failure kinds.
 */
package com.telrinex.sdk.dataModels

enum class ResetPasswordResponse {
    SUCCESS,
    NETWORK_ERROR,
    INTERNAL_ERROR,
    INVALID_CREDENTIALS
}
