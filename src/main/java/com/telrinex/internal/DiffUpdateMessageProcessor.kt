package com.telrinex.internal

import com.telrinex.sdk.internal.TelrinexLogger
import com.telrinex.sdk.internal.api.requestObjects.ModelDiffUpdate
import com.telrinex.sdk.internal.models.data.DriverInt
import com.telrinex.sdk.internal.models.data.RecipientInt
import com.telrinex.sdk.internal.models.data.TaskInt

import org.koin.core.annotation.Single

@Single
internal class DiffUpdateMessageProcessor(
    private val driverRepository: DriverRepository,
    private val tasksRepository: TasksRepository,
    private val destinationDiffUpdateProcessor: DestinationDiffUpdateProcessor,
    private val recipientDiffUpdateProcessor: RecipientDiffUpdateProcessor,
    private val taskDiffUpdateProcessor: TaskDiffUpdateProcessor,
    private val vehicleDiffUpdateProcessor: VehicleDiffUpdateProcessor,
    private val workerDiffUpdateProcessor: WorkerDiffUpdateProcessor,
) {
    /**
     * Entry names are lowercase because valueOf is case-sensitive and matches the raw type string
     * exactly; unknown is the fallback for anything else.
     */
    @Suppress("EnumEntryName", "unused")
    internal enum class UpdateType {
        create,
        update,
        delete,
        unknown
    }

    /**
     * Lowercase for the same valueOf match as UpdateType; unknown catches collection strings not
     * listed here.
     */
    @Suppress("EnumEntryName")
    internal enum class UpdateCollection {
        destinations,
        recipients,
        tasks,
        vehicles,
        workers,
        unknown
    }

    /**
     * Both strings are parsed once, when the container is built, so later checks compare enums
     * rather than strings.
     */
    internal class UpdateContainer(update: ModelDiffUpdate) {
        val type: UpdateType = parseUpdateType(update.type)
        val collection: UpdateCollection = parseUpdateCollection(update.collection)
        val update: ModelDiffUpdate= update
    }

    /**
     * Entry point for processing the events containing the list of update models.
     * Receives the update list, applies each update and verifies the resulting state.
     *
     * @param updates The list of update models to process.
     * @return Boolean `true` if state is verified and diff update is considered processed/successful.
     */
    fun processUpdates(
        updates: List<ModelDiffUpdate>,
    ): Boolean {
        // Containers arrive already ordered by type, then collection, so every create runs before
        // any update or delete.
        for (updateContainer in toUpdateContainers(updates))  {
            // Unknown entries are logged and skipped; the rest of the batch is still applied.
            if (updateContainer.type == UpdateType.unknown) {
                TelrinexLogger.getInstance().e(LOG_TAG, "Unknown update type '${updateContainer.update.type}' found in update. Skipping it")
                continue
            }
            if (updateContainer.collection == UpdateCollection.unknown) {
                TelrinexLogger.getInstance().e(LOG_TAG, "Unknown update collection '${updateContainer.update.collection}' found in update. Skipping it")
                continue
            }
            // A failure in one update is logged and does not stop later updates; the consistency
            // check below decides the overall result.
            try {
                if (applyUpdate(updateContainer)) {
                    TelrinexLogger.getInstance().d(LOG_TAG, "Applied update { type: '${updateContainer.type.name}', collection: '${updateContainer.collection.name}', id: '${updateContainer.update.id}' }")
                } else {
                    TelrinexLogger.getInstance().w(LOG_TAG, "Not able to apply update { type: '${updateContainer.type.name}', collection: '${updateContainer.collection.name}', id: '${updateContainer.update.id}' }")
                }
            } catch (e: Exception) {
                TelrinexLogger.getInstance().e(LOG_TAG, "Can't apply update: { type: '${updateContainer.type.name}', collection: '${updateContainer.collection.name}', id: '${updateContainer.update.id}' } Exception: { type: '${e::class.java.simpleName}', message: '${e.message}' }")
            }
        }

        // The result depends only on the final state, not on whether each update applied, so a
        // skipped or failed update only yields false if it leaves a desync.
        return if (verifyConsistency()) {
            TelrinexLogger.getInstance().d(LOG_TAG, "Diff Update successful")
            true
        } else {
            TelrinexLogger.getInstance().w(LOG_TAG, "Diff Update unsuccessful - desync in models found, re-fetch required")
            false
        }
    }

    /**
     * Convert [ModelDiffUpdate] list to the list of local [UpdateContainer] objects
     * for usage internally in this class.
     *
     * @param updates The [ModelDiffUpdate] list to convert.
     * @return List of [UpdateContainer] objects.
     */
    private fun toUpdateContainers(updates: List<ModelDiffUpdate>): List<UpdateContainer> =
        sortByTypeAndCollection(updates).map { UpdateContainer(it) }

    /**
     * Verifies the consistency of state between [TaskInt] and its related objects.
     * Verifies that all [TaskInt]'s are still related with [RecipientInt] and [DestinationInt].
     *
     * @return `true` if no desync found, `false` otherwise.
     */
    private fun verifyConsistency(): Boolean {
        // Only non-self-assignable tasks are checked; with none, the state counts as consistent
        // without reading the driver.
        val tasks: List<TaskInt> = driverRepository.getNonSelfAssignableTasks()
        if (tasks.isEmpty()) {
            return true
        }

        val driver: DriverInt = driverRepository.driver
        // The active task is held apart from driver.tasks, so it counts as one extra. For example,
        // 3 queued plus an active task must match 4 tasks.
        if (driver.tasks.size + (if (driver.activeTask != null) 1 else 0) != tasks.size) {
            TelrinexLogger.getInstance().w(LOG_TAG, "Desync: sizes differ")
            return false
        }

        // Fails on the first task whose id, recipients or destination is missing locally.
        tasks.forEach { task ->
            if (!driverRepository.driver.tasks.contains(task.id) &&
                driverRepository.driver.activeTask != task.id
            ) {
                TelrinexLogger.getInstance().e(LOG_TAG, "Desync: task doesn't exist")
                return false
            }

            // A null recipient list is skipped, not treated as a desync.
            task.recipientsIds?.forEach { recipientId ->
                if (!tasksRepository.recipients.containsKey(recipientId)) {
                    TelrinexLogger.getInstance().e(LOG_TAG, "Desync: recipients doesn't exist")
                    return false
                }
            }

            // A task with no destinationId passes this check.
            if (task.destinationId != null && !tasksRepository.destinations.containsKey(task.destinationId)) {
                TelrinexLogger.getInstance().e(LOG_TAG, "Desync: destination doesn't exist")
                return false
            }
        }
        return true
    }

    /**
     * Apply update based on its type (create/update/delete) and collection
     * by sending the model to corresponding processor object.
     *
     * @param updateContainer The [UpdateContainer] to apply.
     * @return `true` if the update has been successfully applied, `false` otherwise.
     */
    private fun applyUpdate(updateContainer: UpdateContainer): Boolean {
        return when (updateContainer.type) {
            // A null processor only comes from an unknown collection, which processUpdates already
            // skips, and it counts as not applied.
            UpdateType.create -> getProcessor(updateContainer.collection)?.processCreate(updateContainer) ?: false
            UpdateType.update -> getProcessor(updateContainer.collection)?.processUpdate(updateContainer) ?: false
            UpdateType.delete -> getProcessor(updateContainer.collection)?.processDelete(updateContainer) ?: false
            else -> false
        }
    }

    /**
     * Retrieve related update processor object for this model type and collection.
     *
     * @param collection The model collection.
     * @return The update processor for the provided collection.
     */
    private fun getProcessor(collection: UpdateCollection): BaseUpdateProcessor? =
        when (collection) {
            UpdateCollection.destinations -> destinationDiffUpdateProcessor
            UpdateCollection.recipients -> recipientDiffUpdateProcessor
            UpdateCollection.tasks -> taskDiffUpdateProcessor
            UpdateCollection.vehicles -> vehicleDiffUpdateProcessor
            UpdateCollection.workers -> workerDiffUpdateProcessor
            else -> null
        }

    companion object {
        private const val LOG_TAG = "SDK:DiffUpdateMessageProcessor"

        /**
         * Unrecognised strings map to unknown instead of throwing, so one bad entry cannot abort
         * the batch.
         */
        fun parseUpdateType(updateType: String): UpdateType =
            try {
                UpdateType.valueOf(updateType)
            } catch (exception: IllegalArgumentException) {
                UpdateType.unknown
            }

        fun parseUpdateCollection(updateCollection: String): UpdateCollection =
            try {
                UpdateCollection.valueOf(updateCollection)
            } catch (exception: IllegalArgumentException) {
                UpdateCollection.unknown
            }

        /**
         * This handles the order in which the updates containers have to be applied.
         * The order of types is: 'create', 'update', 'delete'.
         * The order of collections is: 'destinations', 'recipients', 'tasks', 'vehicles', 'workers'.
         *
         * @param updates The list of [ModelDiffUpdate] to sort.
         * @return The sorted list of [ModelDiffUpdate].
         */
        private fun sortByTypeAndCollection(updates: List<ModelDiffUpdate>): List<ModelDiffUpdate> {
            // A type or collection not in these lists gets index -1 and sorts ahead of all known
            // ones.
            val typeOrder = listOf("create", "update", "delete")
            val collectionOrder = listOf("destinations", "recipients", "tasks", "vehicles", "workers")
            // sortedWith is stable, so updates with the same type and collection keep their
            // incoming order.
            return updates.sortedWith { a, b ->
                if (a.type != b.type) {
                    // Type decides first; collection is compared only when the types are equal.
                    typeOrder.indexOf(a.type).compareTo(typeOrder.indexOf(b.type))
                } else {
                    collectionOrder.indexOf(a.collection).compareTo(collectionOrder.indexOf(b.collection))
                }
            }
        }
    }
}
