/*
 * Holds device status values; platform defaults to "ANDROID" unless another value is passed.
 */
package com.telrinex.sdk.internal.api.requestObjects

public data class StatusData(
    val appVersion: String,
    val platform: String = "ANDROID",
    val batteryLevel: Float,
    val deviceDescription: String,
)
