/*
 * Mutable driver record holding profile and contact details, duty and response flags, timing
 * values that default to zero, an optional location list, task ids and an optional vehicle.
 */
package com.telrinex.sdk.internal.models.data

data class DriverInt(
    var id: String,
    var name: String,
    var image: String?,
    var phone: String,
    var organization: String,
    var onDuty: Boolean = false,
    var isResponding: Boolean = false,
    var delayTime: Long = 0,
    var location: List<Double>?,
    var activeTask: String?,
    var tasks: List<String>,
    var timeCreated: Long = 0,
    var timeLastModified: Long = 0,
    var timeLastSeen: Long = 0,
    var vehicle: VehicleInt?,
){
    // Sets the backing field with the given name via reflection
    fun updateField(field: String, value: Any?) {
        val clazz = javaClass
        // An unknown name throws NoSuchFieldException, and a value of the wrong type throws
        // IllegalArgumentException at run time.
        clazz.getDeclaredField(field).set(this, value)
    }
}
