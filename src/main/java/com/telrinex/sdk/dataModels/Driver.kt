/*
 * Holds a driver's profile, duty state, task ids, optional vehicle and two Long timestamps as
 * immutable data.
 */
package com.telrinex.sdk.dataModels

data class Driver(
    val id: String,
    val name: String,
    val imageId: String?,
    val imageUrl: String?,
    val phone: String,
    val organization: String,
    val isOnDuty: Boolean,
    val activeTaskId: String?,
    val tasks: List<String>,
    val vehicle: Vehicle?,
    val timeCreated: Long,
    val timeLastSeen: Long
)
