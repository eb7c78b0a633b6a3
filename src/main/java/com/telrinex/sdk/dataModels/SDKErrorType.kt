/*
 * Lists the kinds an SDKError can carry; currently LOCATION_ERROR is the only one.
 */
package com.telrinex.sdk.dataModels

enum class SDKErrorType {
    LOCATION_ERROR
}
