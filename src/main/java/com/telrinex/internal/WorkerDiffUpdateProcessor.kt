/*
 * Applies diff updates to the single cached worker. Fields are written one by one, and only when
 * the update's timestamp is newer than the cached driver's timeLastModified. A changed tasks field
 * triggers a reorder in the tasks repository. Create and delete messages are rejected with false.
 */
package com.telrinex.internal

import com.telrinex.sdk.internal.TelrinexLogger
import org.koin.core.annotation.Single

@Single
internal class WorkerDiffUpdateProcessor(
    private val driverRepository: DriverRepository,
    private val tasksRepository: TasksRepository,
) : BaseUpdateProcessor() {

    override fun processDelete(modelUpdateContainer: DiffUpdateMessageProcessor.UpdateContainer): Boolean {
        TelrinexLogger.getInstance().e(
            TAG,
            "This shouldn't happen, we have only one worker to work with"
        )
        return false
    }

    override fun processUpdate(modelUpdateContainer: DiffUpdateMessageProcessor.UpdateContainer): Boolean {
        try {
            // A failure here is only logged, and the update still goes on to the timestamp check
            // with the same data.
            prepareData(modelUpdateContainer.update.data)
        } catch (e: Exception) {
            TelrinexLogger.getInstance().w(TAG, "Not able to prepare update data: ${e.localizedMessage}")
        }
        return if (isNewer(modelUpdateContainer.update.data, driverRepository.driver.timeLastModified)) {
            TelrinexLogger.getInstance().d(TAG, "'timeLastModified' is greater than existing, applying update")
            var tasksUpdated = false
            // Each field is written independently, so a bad field is logged and skipped while the
            // rest still apply, and the method still returns true.
            modelUpdateContainer.update.data.forEach { (field, value) ->
                try {
                    driverRepository.putCacheValue(field, value)
                    // This is set only after the write succeeds, so a failed tasks write does not
                    // trigger a reorder.
                    tasksUpdated = tasksUpdated || field == "tasks"
                    TelrinexLogger.getInstance().d(TAG, "Updated field '$field' with value: '$value'")
                } catch (e: Exception) {
                    TelrinexLogger.getInstance().d(TAG, "Not able to update field '$field' with value: '$value' exception: $e")
                }
            }
            if (tasksUpdated) {
                tasksRepository.reorderTasks(driverRepository.driver.tasks)
                TelrinexLogger.getInstance().d(TAG, "Because tasks order is changed - reorder tasks in core")
            }
            true
        } else {
            TelrinexLogger.getInstance().e(TAG, "'timeLastModified' is lesser than existing, skipping the update")
            false
        }
    }

    override fun processCreate(modelUpdateContainer: DiffUpdateMessageProcessor.UpdateContainer): Boolean {
        return false
    }

    companion object {
        private const val TAG = "SDK:WorkerDiffUpdateProcessor"
    }
}
