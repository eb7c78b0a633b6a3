/*
 * Defines eight fixed constants naming the kinds of failure reason.
 */
package com.telrinex.sdk.dataModels

enum class FailureReason {
    DELIVERY_INCIDENT,
    DESTINATION_INCORRECT,
    UNAVAILABLE,
    ITEM_INCORRECT,
    ITEM_DAMAGED,
    UNABLE_TO_LOCATE,
    OTHER,
    VEHICLE_TYPE
}
