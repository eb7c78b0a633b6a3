/*
 * Defines four logout result constants: SUCCESS and three distinct errors.
 */
package com.telrinex.sdk.dataModels

enum class LogoutResponse {
    SUCCESS,
    NETWORK_ERROR,
    INTERNAL_ERROR,
    ON_DUTY_ERROR
}
