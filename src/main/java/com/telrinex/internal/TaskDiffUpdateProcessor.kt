/*
 * Applies create, update and delete messages for tasks to TasksRepository. A create starts from an
 * empty TaskInt carrying the message id, and an update uses the stored task. Both go through
 * applyUpdate, which converts the raw data map to TaskInt field names and types, checks that it is
 * newer than the task and then writes each field. Deletes are passed straight to the repository.
 */
package com.telrinex.internal

import com.telrinex.internal.DiffUpdateMessageProcessor.UpdateContainer
import com.telrinex.sdk.internal.TelrinexLogger
import com.telrinex.sdk.internal.models.data.TaskInt
import org.koin.core.annotation.Single

@Single
internal class TaskDiffUpdateProcessor(
    private val tasksRepository : TasksRepository
) : BaseUpdateProcessor() {

    override fun processCreate(modelUpdateContainer: UpdateContainer): Boolean {
        val createdTask = TaskInt(id =  modelUpdateContainer.update.id)

        return applyUpdate(modelUpdateContainer, createdTask)
    }

    override fun processUpdate(modelUpdateContainer: UpdateContainer): Boolean {
       return applyUpdate(modelUpdateContainer)
    }

    override fun processDelete(modelUpdateContainer: UpdateContainer): Boolean {
        return tasksRepository.removeTask(modelUpdateContainer.update.id)
    }

    /**
     * Rewrites the map in place. The keys recipients and destination are renamed to recipientsIds
     * and destinationId, the time fields go through normalizeField, and nested maps become
     * TaskOverrides and CommConfig objects. A value of the wrong type fails its cast and stops the
     * remaining steps, while the earlier steps stay applied.
     */
    override fun prepareData(data: MutableMap<String,Any?>) {
        super.prepareData(data)
        if (data.containsKey("recipients")) {
            data["recipientsIds"] = data["recipients"] as List<String>
            data.remove("recipients")
        }
        if (data.containsKey("destination")) {
            data["destinationId"] = data["destination"] as String
            data.remove("destination")
        }
        if (data.containsKey("completeBefore")) {
            normalizeField(data, "completeBefore")
        }
        if (data.containsKey("completeAfter")) {
            normalizeField(data, "completeAfter")
        }
        if (data.containsKey("overrides")) {
            data["overrides"] = parseTaskOverrides(data["overrides"] as Map<String, Any>)
        }
        if (data.containsKey("commConfig")) {
            data["commConfig"] = parseCommConfig(data["commConfig"] as Map<String, Any>)
        }
    }
    private fun parseTaskOverrides(data: Map<String,Any?>): TaskInt.TaskOverrides {

        return TaskInt.TaskOverrides(
            recipientName = if (data.containsKey("recipientName")) data["recipientName"] as String? else null,
            recipientNotes = if (data.containsKey("recipientNotes")) data["recipientNotes"] as String? else null
        )
    }

    private  fun parseCommConfig( data: Map<String,Any?>): TaskInt.CommConfig {

        // doProxy defaults to false only when the key is missing; a key that is present with a
        // null value fails the non-null Boolean cast.
        return TaskInt.CommConfig(
            doProxy = if (data.containsKey("doProxy")) data["doProxy"] as Boolean else false,
            textNumber = if (data.containsKey("textNumber")) data["textNumber"] as String? else null,
            voiceNumber = if (data.containsKey("voiceNumber")) data["voiceNumber"] as String? else null
        )
    }

    private fun applyUpdate(modelUpdateContainer: UpdateContainer, createdTask: TaskInt? = null): Boolean
    {
        // A created task is never looked up, so a create for an id that is already stored still
        // builds a new object.
        val task = createdTask ?:
            tasksRepository.getTask(modelUpdateContainer.update.id)
        if (task == null) {
            TelrinexLogger.getInstance().w("SDK:${TAG}",
                "processUpdateMessage task is null",)
            return false
        }
        // A preparation error is logged, and the update goes on with whatever conversion
        // succeeded.
        try {
            prepareData(modelUpdateContainer.update.data)
        } catch (ex: Exception) {
            TelrinexLogger.getInstance().w("SDK:${TAG}",
                "Not able to prepare update data: " + ex.localizedMessage,)
        }

        // prepareData runs before this check, so the freshness comparison sees the prepared map.
        // An older update leaves the task untouched and returns false.
        if (isNewer(
                modelUpdateContainer.update.data,
                task.timeLastModified,
            )
        ) {
            TelrinexLogger.getInstance().d("SDK:${TAG}",
                "'timeLastModified' is greater than existing, applying update",)
            // Each field is written on its own, so a failing field is logged and skipped while the
            // rest still apply and the result is still true.
            modelUpdateContainer.update.data.forEach { (key, value) ->
                try {
                    task.updateField(key, value)
                    TelrinexLogger.getInstance().d("SDK:${TAG}",
                        "Updated field '$key' with value: '$value'",)
                } catch (e: Exception) {
                    TelrinexLogger.getInstance().d("SDK:${TAG}",
                        "Not able to update field '$key' with value: '$value' exception: $e",)
                }
            }

            //add task to storage if task is created
            createdTask?.let {
                // A new task is stored only after its fields are set and the update has passed the
                // newer check, so a rejected create is never added.
                tasksRepository.addTask(it)
            }

            return true
        } else {
            TelrinexLogger.getInstance()
                .e(
                    "SDK:${TAG}",
                    "'timeLastModified' is lesser than existing, skipping the update",
                )
        }
        return false
    }

    companion object {
        private const val TAG = "TaskDiffUpdateProcessor"
    }
}
