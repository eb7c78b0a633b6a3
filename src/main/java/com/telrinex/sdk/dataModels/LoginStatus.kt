/*
 * Defines eighteen login outcome constants, covering waiting and verification steps, success
 * states and a range of distinct error kinds.
 */
package com.telrinex.sdk.dataModels

enum class LoginStatus {
    SUCCESS,
    SET_NEW_PASSWORD_SUCCESS,
    WAIT_PROVISIONING,
    PROVISIONING_COMPLETED_LOG_IN,
    WAIT_ADMIN_VERIFICATION,
    WAIT_SMS_VERIFICATION,
    RECEIVED_SMS_VERIFICATION,
    SET_NEW_PASSWORD,
    INTERNAL_ERROR,
    NO_ORGANIZATION,
    INVALID_PHONE,
    INCORRECT_DEVICE_TIME,
    INCORRECT_SMS_CODE,
    INVALID_CREDENTIALS,
    NO_ACCOUNTS,
    ACCOUNT_ACCESS_DISABLED,
    TOO_MANY_ATTEMPTS,
    NETWORK_ERROR
}
