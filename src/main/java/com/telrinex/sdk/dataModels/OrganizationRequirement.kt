/*
 * Four settings levels that Organization uses for camera, notes and signature on pickup and
 * dropoff.
 */
package com.telrinex.sdk.dataModels

enum class OrganizationRequirement {
    REQUIRED,
    ENABLED,
    DISABLED,
    WARNING
}
