/*
 * Applies diff update messages to the driver's vehicle held in DriverRepository. A create builds a
 * new VehicleInt with the update's id, while an update reuses the repository's current vehicle;
 * both then go through applyUpdate. applyUpdate prepares the data, checks isNewer against the
 * vehicle's timeLastModified, then writes each field. A delete clears the vehicle. Each handler
 * returns true when the change was applied and false when it was skipped.
 */
package com.telrinex.internal

import com.telrinex.sdk.internal.TelrinexLogger
import com.telrinex.sdk.internal.models.data.VehicleInt
import org.koin.core.annotation.Single

@Single
internal class VehicleDiffUpdateProcessor(
    private val driverRepository: DriverRepository,
) : BaseUpdateProcessor() {

    override fun processCreate(modelUpdateContainer: DiffUpdateMessageProcessor.UpdateContainer): Boolean {
        return applyUpdate(modelUpdateContainer, VehicleInt(modelUpdateContainer.update.id))
    }

    override fun processUpdate(modelUpdateContainer: DiffUpdateMessageProcessor.UpdateContainer): Boolean {
        return applyUpdate(modelUpdateContainer, null)
    }

    override fun processDelete(modelUpdateContainer: DiffUpdateMessageProcessor.UpdateContainer): Boolean {
        // The container's contents are not read here; any delete message clears the vehicle and
        // reports success.
        driverRepository.setVehicle(null)
        return true
    }

    // A newly created vehicle is stored only after the update was applied; otherwise the driver's vehicle is changed in place.
    private fun applyUpdate(modelUpdateContainer: DiffUpdateMessageProcessor.UpdateContainer, createdVehicle: VehicleInt?): Boolean {
        // For an update, createdVehicle is null, so the repository's current vehicle is used; if
        // the driver has none, the method returns false.
        val vehicle = createdVehicle ?: driverRepository.driver.vehicle

        if (vehicle == null) {
            TelrinexLogger.getInstance().e("SDK:VehicleDiffUpdateProcessor", "processUpdateMessage vehicle is null")
            return false
        }

        // A failure in prepareData is only logged as a warning, and the update continues with the
        // data as it stands.
        try {
            prepareData(modelUpdateContainer.update.data)
        } catch (e: Exception) {
            TelrinexLogger.getInstance().w("SDK:VehicleDiffUpdateProcessor", "Not able to prepare update data: " + e.localizedMessage)
        }

        if (isNewer(modelUpdateContainer.update.data, vehicle.timeLastModified)) {
            TelrinexLogger.getInstance().d("SDK:VehicleDiffUpdateProcessor", "'timeLastModified' is greater than existing, applying update")

            // Fields are applied one at a time, and a field that throws is logged and skipped, so
            // the vehicle can end up partly updated while the method still returns true.
            modelUpdateContainer.update.data.forEach { (key, value) ->
                try {
                    vehicle.updateField(key, value)
                    TelrinexLogger.getInstance().d("SDK:VehicleDiffUpdateProcessor", "Updated field '$key' with value: '$value'")
                } catch (e: Exception) {
                    TelrinexLogger.getInstance().d("SDK:VehicleDiffUpdateProcessor", "Not able to update field '$key' with value: '$value' exception: $e")
                }
            }
            if (createdVehicle != null) {
                driverRepository.setVehicle(vehicle)
            }
            return true
        } else {
            // On this path a newly created vehicle is dropped and never stored in the repository.
            TelrinexLogger.getInstance().e("SDK:VehicleDiffUpdateProcessor", "'timeLastModified' is lesser than existing, skipping the update")
            return false
        }
    }
}
