package com.telrinex.sdk.internal.models.data

data class VehicleInt(
    var id: String,
    var type: String? = null,
    var description: String? = null,
    var licensePlate: String? = null,
    var color: String? = null,
    var timeLastModified: Long = 0
){
    /** Update a single field with the given value. */
    fun updateField(field: String, value: Any?) {
        // The name must match a declared field exactly, or NoSuchFieldException is thrown.
        this::class.java.getDeclaredField(field).set(this, value)
    }
}
