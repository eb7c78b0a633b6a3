package com.telrinex.sdk.internal

// SDK configuration parameters passed to the SDK at initialization time.
internal data class TelrinexSDKConfig(
    val applicationName: String,
    val versionName: String,
    val applicationID: String,
    val versionRelease: String,
    val versionCodename: String,
    val buildModel: String,
    val buildId: String,
    val sdkApplicationId: String,
)
