/*
 * Turns a caller-supplied Driver into a map of field names to new values, holding only entries
 * that differ from the current DriverInt. Vehicle data is not compared with the current vehicle:
 * it is sent whole through buildVehicleUpdates, or cleared with a null value when the type is
 * NONE. A missing key means no change, while a key with a null value asks for removal.
 */
package com.telrinex.internal

import com.telrinex.sdk.dataModels.Driver
import com.telrinex.sdk.dataModels.VehicleType
import com.telrinex.sdk.internal.TelrinexLogger
import com.telrinex.sdk.internal.models.data.DriverInt
import org.koin.core.annotation.Single

@Single
internal class DriverDiffBuilder {
    companion object {
        private const val TAG = "DriverManagerHelper"
    }

    // Collects the fields of the user supplied driver that differ from the current one
    fun buildDriverUpdates(
        driverCur: DriverInt,
        driver: Driver
    ): HashMap<String, Any?> {
        val updateFields = hashMapOf<String, Any?>()

        // A null imageId never clears the image; it is simply skipped.
        if (driver.imageId != null && driver.imageId != driverCur.image) updateFields["image"] =
            driver.imageId
        // Name and phone are compared as they are, so a null name against a set one is recorded as
        // null.
        if (driver.name != driverCur.name) {
            updateFields["name"] = driver.name
        }
        if (driver.phone != driverCur.phone) {
            updateFields["phone"] = driver.phone
        }

        // Example: a null vehicle adds no key, type NONE gives vehicle=null, and any other type
        // gives a map such as {type, licensePlate} holding only the non-null optional fields.
        if (driver.vehicle != null) {
            if (driver.vehicle.type == VehicleType.NONE) {
                updateFields["vehicle"] = null
            } else {
                val vehicleUpdates = buildVehicleUpdates(driver)
                updateFields["vehicle"] = vehicleUpdates
            }
        }

        return updateFields
    }


    private fun buildVehicleUpdates(driver: Driver): HashMap<String, Any?> {
        val vehicleUpdates = hashMapOf<String, Any?>()

        if (driver.vehicle == null) {
            TelrinexLogger.getInstance()
                .e(
                    "SDK:${TAG}",
                    "Shouldn't happen - makeVehicleUpdatesFromUserInput vehicle or type is null",
                )
            return vehicleUpdates

        }

        vehicleUpdates["type"] = driver.vehicle.type
        driver.vehicle.description?.let { vehicleUpdates["description"] = it }
        driver.vehicle.licensePlate?.let { vehicleUpdates["licensePlate"] = it }
        driver.vehicle.color?.let { vehicleUpdates["color"] = it }

        return vehicleUpdates
    }
}
