/*
 * Keeps an in-memory list of tasks and maps of recipients and destinations keyed by id, with every
 * access guarded by this instance's monitor. Most mutators finish with emitTasks, which publishes
 * a copy of the task list on a replayed shared flow. addTask, insertTask and removeTask do not
 * emit, so observers see those changes only on a later emit. normalizeTasks moves nested recipient
 * and destination objects into the maps, stores only their ids on task copies, and then sorts.
 */
package com.telrinex.internal

import com.telrinex.sdk.internal.TelrinexLogger
import com.telrinex.sdk.internal.models.data.DestinationInt
import com.telrinex.sdk.internal.models.data.RecipientInt
import com.telrinex.sdk.internal.models.data.TaskInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import org.koin.core.annotation.Single

@Single
class TasksCache(private val coroutineAppScope: CoroutineScope) {
    private var tasks = mutableListOf<TaskInt>()
    private var recipients: MutableMap<String, RecipientInt> = HashMap()
    private var destinations: MutableMap<String, DestinationInt> = HashMap()

    /**
     * replay = 1 gives new collectors the latest list, and DROP_OLDEST means emit replaces that
     * value instead of suspending.
     */
    private val mutableTasksFlow = MutableSharedFlow<List<TaskInt>>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    private val tasksFlow: SharedFlow<List<TaskInt>> = mutableTasksFlow

    @Synchronized
    fun getTaskById(taskId: String) = getTasks().firstOrNull { taskId == it.id }

    @Synchronized
    fun getTasks(): List<TaskInt> = ArrayList(tasks)

    fun getTasksFlow(): SharedFlow<List<TaskInt>> = tasksFlow

    @Synchronized
    fun removeRecipient(id: String?) {
        this.recipients.remove(id)
        emitTasks()
    }

    @Throws(Exception::class)
    @Synchronized
    fun markRecipientSigned(taskId: String) {
        // This edits the cached task object in place. An unknown id changes nothing but still
        // emits.
        getTaskById(taskId)?.updateField(TaskInt::hasRecipientSignature.name, true)
        emitTasks()
    }

    @Synchronized
    fun addTask(task: TaskInt) {
        this.tasks.add(task)
    }

    @Synchronized
    fun getRecipientById(recipientId: String) = this.recipients[recipientId]

    @Synchronized
    fun removeDestination(id: String) {
        this.destinations.remove(id)
        emitTasks()
    }

    @Synchronized
    fun insertTask(position: Int, task: TaskInt) {
        this.tasks.add(position, task)
    }

    @Synchronized
    fun emitTasks() {
        // getTasks runs when the coroutine runs and takes the lock again, so the emitted list
        // shows the state at that moment, not at this call.
        coroutineAppScope.launch { mutableTasksFlow.emit(getTasks()) }
    }

    @Synchronized
    fun normalizeTasks(tasks: List<TaskInt>, sortOrder: List<String>) {
        // These are fresh maps, so entries added earlier through putRecipient or putDestination
        // that are absent from the input are dropped. For a repeated id, the first object seen is
        // kept.
        val recipients = HashMap<String, RecipientInt>()
        val destinations = HashMap<String, DestinationInt>()

        val changedTasks = tasks.map { task ->
            val taskRecipients = task.recipients?.map { recipient ->
                if (!recipients.containsKey(recipient.id)) {
                    recipients[recipient.id] = recipient
                }
                recipient.id
            }
            val taskDestinationId = task.destination?.let { destination ->
                if (!destinations.containsKey(destination.id)) {
                    destinations[destination.id] = destination
                }
                destination.id
            }

            task.copy(
                recipientsIds = taskRecipients?.let { ArrayList(it) },
                destinationId = taskDestinationId
            )
        }

        this.recipients = recipients
        this.destinations = destinations
        this.tasks = changedTasks.toMutableList()

        sortTasks(sortOrder)
        emitTasks()
    }

    @Synchronized
    fun sortTasks(tasksOrder: List<String>) {
        // With order [b, a], inactive tasks a, b and c (c not in the order), and active d, the
        // result is d, b, a, c. sortWith is stable, so tasks that compare equal keep their
        // relative positions.
        tasks.sortWith { task1, task2 ->
            val indexTask1 = tasksOrder.indexOf(task1.id)
            val indexTask2 = tasksOrder.indexOf(task2.id)

            // Active tasks come first, then tasks in the given order, unknown ones last; two active
            // tasks follow the given order too, and unknown ones keep theirs
            when {
                task1.isActive && !task2.isActive -> -1
                task2.isActive && !task1.isActive -> 1
                // This also covers two tasks that are both missing from the order, where each
                // index is -1.
                indexTask1 == indexTask2 -> 0
                indexTask1 == -1 -> 1
                indexTask2 == -1 -> -1
                else -> indexTask1.compareTo(indexTask2)
            }
        }
    }

    @Synchronized
    fun replaceAll(
        tasks: List<TaskInt>,
        recipients: Map<String, RecipientInt>,
        destinations: Map<String, DestinationInt>,
    ) {
        // The cache stores copies of the given collections, and the tasks are kept as given,
        // without deriving ids from nested objects.
        this.recipients = recipients.toMutableMap()
        this.destinations = destinations.toMutableMap()
        this.tasks = tasks.toMutableList()
        emitTasks()
    }

    @Synchronized
    fun putRecipient(recipient: RecipientInt) {
        recipients[recipient.id] = recipient
        emitTasks()
    }

    @Synchronized
    fun putDestination(destination: DestinationInt) {
        destinations[destination.id] = destination
        emitTasks()
    }

    @Synchronized
    fun getDestinationById(destinationId: String) = this.destinations[destinationId]

    @Synchronized
    fun getDestinations() = HashMap(destinations)

    suspend fun clearAll() {
        synchronized(this) {
            this.recipients = HashMap()
            this.destinations = HashMap()
            this.tasks = ArrayList()
        }
        // The emit happens after the lock is released and suspends the caller. A change made in
        // between would appear in this snapshot.
        mutableTasksFlow.emit(getTasks())
    }

    @Synchronized
    fun removeTask(task: TaskInt) = this.tasks.remove(task)

    @Synchronized
    fun updateTasks(tasks: List<TaskInt>) {
        for (task in tasks) {
            // Tasks are matched by id. A task with no match is logged and skipped, not added.
            val targetTaskIndex = this.tasks.indexOfFirst { it.id == task.id }
            if (targetTaskIndex != -1) {
                // Ids are derived from the nested objects as in normalizeTasks, but the recipient
                // and destination maps are left unchanged.
                this.tasks[targetTaskIndex] = task.copy(
                    recipientsIds = task.recipients?.mapTo(ArrayList()) { it.id },
                    destinationId = task.destination?.id
                )
            } else {
                TelrinexLogger.getInstance().e("SDK:TasksCache", "updating task that doesn't exist")
            }
        }
        emitTasks()
    }

    /**
     * A shallow copy: the RecipientInt values are shared with the cache.
     */
    @Synchronized
    fun getRecipients() = HashMap(recipients)
}
