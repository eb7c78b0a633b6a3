/*
 * Applies create, update and delete diffs for destinations held in tasksRepository. A create
 * builds a fresh DestinationInt and an update looks up the stored one. Both go through
 * applyUpdate, which normalizes the diff data in place, compares its timeLastModified with the
 * target's and then writes each field through updateField. A delete removes by id with no
 * timestamp check.
 */
package com.telrinex.internal

import com.telrinex.sdk.internal.TelrinexLogger
import com.telrinex.sdk.internal.models.data.AddressInt
import com.telrinex.sdk.internal.models.data.DestinationInt
import org.koin.core.annotation.Single

@Single
internal class DestinationDiffUpdateProcessor(private val tasksRepository: TasksRepository) :
    BaseUpdateProcessor() {
    private companion object {
        private const val TAG = "SDK:DestinationDiffUpdateProcessor"
    }

    /**
     * After the base timestamp coercion, a location list becomes a DoubleArray of its first two
     * entries, and an address map becomes an AddressInt. The map is changed in place, so
     * applyUpdate later iterates over these converted values.
     */
    override fun prepareData(data: MutableMap<String, Any?>) {
        super.prepareData(data)
        if (data.containsKey("location")) {
            val pair = data["location"] as List<Double>
            data.remove("location")
            data["location"] =
                doubleArrayOf(
                    pair[0],
                    pair[1]
                )
        }
        if (data.containsKey("address")) {
            val address = data["address"] as Map<String, Any>
            val addInt = buildAddress(address)
            data.remove("address")
            data["address"] = addInt
        }
    }

    /**
     * A field that updateField rejects is logged and skipped, so one bad key leaves the rest of
     * the address filled in.
     */
    private fun buildAddress(data: Map<String, Any?>): AddressInt {
        val ai = AddressInt()
        for ((key, value) in data) {
            try {
                ai.updateField(key, value)
                TelrinexLogger.getInstance().d(TAG, "Updated field '$key' with value: '$value'")
            } catch (e: Exception) {
                TelrinexLogger.getInstance().d(TAG, "Not able to update field '$key' with value: '$value' exception: $e")
            }
        }
        return ai
    }

    override fun processCreate(modelUpdateContainer: DiffUpdateMessageProcessor.UpdateContainer): Boolean {
        val destinationInt = DestinationInt(modelUpdateContainer.update.id)
        return applyUpdate(modelUpdateContainer, destinationInt)
    }

    override fun processUpdate(modelUpdateContainer: DiffUpdateMessageProcessor.UpdateContainer): Boolean {
        return applyUpdate(modelUpdateContainer, null)
    }

    private fun applyUpdate(
        modelUpdateContainer: DiffUpdateMessageProcessor.UpdateContainer,
        //if provided, it's create command, otherwise update
        createdDestination: DestinationInt?
    ): Boolean {
        // A freshly created destination is used as is. Otherwise the stored one is fetched by id,
        // and an unknown id fails the update with false.
        val existingDestinationInt = createdDestination
            ?: tasksRepository.getDestination(modelUpdateContainer.update.id)
        if (existingDestinationInt == null) {
            TelrinexLogger.getInstance().e(TAG, "processUpdateMessage destination is null")
            return false
        }
        // A failure here is only logged. Whatever prepareData had already converted stays
        // converted, and the remaining entries are applied in raw form.
        try {
            prepareData(modelUpdateContainer.update.data)
        } catch (e: Exception) {
            TelrinexLogger.getInstance().w(TAG, "Not able to prepare update data: ${e.localizedMessage}")
        }
        if (isNewer(
                modelUpdateContainer.update.data,
                existingDestinationInt.timeLastModified
            )
        ) {
            TelrinexLogger.getInstance().d(TAG, "'timeLastModified' is greater than existing, applying update")
            // Each field is applied on its own. A rejected field is logged and the others still
            // apply, and the method still returns true.
            for ((key, value) in modelUpdateContainer.update.data) {
                try {
                    existingDestinationInt.updateField(key, value)
                    TelrinexLogger.getInstance().d(TAG, "Updated field '$key' with value: '$value'")
                } catch (e: Exception) {
                    TelrinexLogger.getInstance().d(TAG, "Not able to update field '$key' with value: '$value' exception: $e")
                }
            }
            // Only a create adds to the repository. An update changes the fetched object and does
            // not store it again here.
            if (createdDestination != null) {
                tasksRepository.addDestination(existingDestinationInt)
            }
            return true
        } else {
            TelrinexLogger.getInstance().e(TAG, "'timeLastModified' is lesser than existing, skipping the update")
            return false
        }
    }

    /**
     * Returns true whether or not the id was present.
     */
    override fun processDelete(modelUpdateContainer: DiffUpdateMessageProcessor.UpdateContainer): Boolean {
        tasksRepository.removeDestination(modelUpdateContainer.update.id)
        return true
    }
}
