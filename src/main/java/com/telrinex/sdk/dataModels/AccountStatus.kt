/*
 * Membership states an Account can hold, sent across parcels by constant name.
 */
package com.telrinex.sdk.dataModels

enum class AccountStatus {
    UNKNOWN,
    ACCEPTED,
    INVITED,
    DECLINED
}
