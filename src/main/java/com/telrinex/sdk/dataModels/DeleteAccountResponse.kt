/*
 * Defines five fixed result constants: SUCCESS plus four distinct error kinds.
 */
package com.telrinex.sdk.dataModels

enum class DeleteAccountResponse {
    SUCCESS,
    NETWORK_ERROR,
    INTERNAL_ERROR,
    ACCOUNT_ALREADY_DELETED_ERROR,
    DRIVER_ON_DUTY_ERROR
}
