/*
 * Enumerates four status outcomes: SUCCESS and three named failure cases.
 */
package com.telrinex.internal

internal enum class SdkStatus {

    SUCCESS,

    INTERNAL_ERROR,

    INVALID_TOKEN,

    ORG_SUSPENDED
}
