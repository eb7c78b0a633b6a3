package com.telrinex.sdk.internal.api.requestObjects

/**
 * @property applicationId Application ID assigned to this android app
 * @property deviceDescription Description of the device
 * @property deviceId The worker's device ID
 * @property phone The phone number of the worker
 * @property password The password for the worker
 * @property platform The type of device
 * @property registrationToken The registration token for the worker's device
 * @property version Version string sent with the request
 */
data class ProvisioningBody (
    val applicationId: String,
    val deviceDescription: String,
    val deviceId: String,
    val phone: String,
    val password: String,
    val platform: String,
    val registrationToken: String,
    val version: String
)
