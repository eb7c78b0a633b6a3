/*
 * Keeps a worker's tasks, recipients and destinations by handing storage to a TasksCache, and
 * talks to the worker services API on the IO dispatcher to fetch tasks and self-assign them. Reads
 * go straight to the cache on each access. Methods that look a task up and then change it are
 * synchronized, so the lookup and the cache update happen under one lock. fetchTasks only returns
 * the server list and leaves the cache unchanged. selfAssign writes any returned tasks into the
 * cache before it reports an outcome value.
 */
package com.telrinex.internal

import com.google.gson.JsonSyntaxException
import com.haroldadmin.cnradapter.NetworkResponse
import com.telrinex.sdk.dataModels.SelfAssignResponse
import com.telrinex.sdk.internal.TelrinexLogger
import com.telrinex.sdk.internal.api.API
import com.telrinex.sdk.internal.api.requestObjects.SelfAssignBody
import com.telrinex.sdk.internal.models.data.DestinationInt
import com.telrinex.sdk.internal.models.data.RecipientInt
import com.telrinex.sdk.internal.models.data.TaskInt
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.SharedFlow
import org.koin.core.annotation.Single

/**
 * Registered as a single instance, so every consumer shares one cache and one monitor for the
 * synchronized methods.
 */
@Single
internal class TasksRepository(
    private val coroutinesDispatcherIO: CoroutineDispatcher,
    private val api: API,
    private val tasksCache: TasksCache,
) {

    /**
     * Read through on every access, so no copy is kept in the repository.
     */
    val tasks: List<TaskInt>
        get() = tasksCache.getTasks()

    val tasksFlow: SharedFlow<List<TaskInt>>
        get() = tasksCache.getTasksFlow()

    fun publishTasks() {
        tasksCache.emitTasks()
    }

    fun removeRecipient(id: String?) {
        tasksCache.removeRecipient(id)
    }

    /**
     * Returns false and leaves the cache untouched when the id is unknown; otherwise returns what
     * the cache reports for removing that exact instance.
     */
    @Synchronized
    fun removeTask(taskId: String): Boolean {
        val currentTask = getTask(taskId)
        if (currentTask == null) {
            TelrinexLogger.getInstance().w(TAG, "removeTask task is null")
            return false
        }
        return tasksCache.removeTask(currentTask)
    }

    @Synchronized
    fun setWorkerActiveTask(taskId: String) {
        val task = getTask(taskId)
        if (task == null) {
            TelrinexLogger.getInstance().e(TAG, "setWorkerActiveTask task doesn't exist is null")
            return
        }

        // Move a flagged copy of the task to the front of the list
        tasksCache.removeTask(task)
        // The original, unflagged instance is removed first, so the list never holds both versions
        // of this task.
        val taskToMove = task.copy(isActive = true)
        tasksCache.insertTask(0, taskToMove)
    }

    val destinations: HashMap<String, DestinationInt>
        get() = tasksCache.getDestinations()

    fun getTask(taskId: String): TaskInt? {
        return tasksCache.getTaskById(taskId)
    }

    fun getRecipient(recipientId: String): RecipientInt? {
        return tasksCache.getRecipientById(recipientId)
    }

    @Throws(Exception::class)
    fun markRecipientSigned(taskId: String) {
        tasksCache.markRecipientSigned(taskId)
    }

    fun removeDestination(id: String) {
        tasksCache.removeDestination(id)
    }

    @Synchronized
    fun addTask(task: TaskInt) {
        tasksCache.addTask(task)
    }

    val recipients: HashMap<String, RecipientInt>
        get() = tasksCache.getRecipients()

    fun addRecipient(recipient: RecipientInt) {
        tasksCache.putRecipient(recipient)
    }

    @Throws(Exception::class)
    suspend fun fetchTasks(): List<TaskInt> = withContext(coroutinesDispatcherIO) {
        val response = api.workerServices.getTasks()
        when (response) {
            is NetworkResponse.Success -> {
                TelrinexLogger.getInstance().d(TAG, "TasksList fetched")
                return@withContext response.body.data
            }

            is NetworkResponse.ServerError -> {
                TelrinexLogger.getInstance().e(
                    TAG,
                    "Unable to load TaskList: ${response.body} ${response.error}",
                )
                // Falls back to a fixed message when the server error carries no throwable.
                if (response.error != null) {
                    throw Exception(response.error)
                } else {
                    throw Exception("Server error")
                }
            }

            is NetworkResponse.NetworkError -> {
                TelrinexLogger.getInstance().d(TAG, "Unable to load TaskList: ${response.error}")
                throw response.error
            }

            is NetworkResponse.UnknownError -> {
                // A malformed JSON body is treated as no tasks, so callers get an empty list
                // rather than an exception.
                if (response.error is JsonSyntaxException) {
                    TelrinexLogger.getInstance().w(
                        TAG,
                        "TasksList - JsonSyntaxException - show empty list ${response.error}",
                    )
                    return@withContext mutableListOf()
                } else {
                    TelrinexLogger.getInstance().w(TAG, "Unable to load TaskList: ${response.error}")
                }
                throw Exception(response.error)
            }
        }
    }

    fun addDestination(destination: DestinationInt) {
        tasksCache.putDestination(destination)
    }

    fun getDestination(destinationId: String): DestinationInt? {
        return tasksCache.getDestinationById(destinationId)
    }

    fun loadAll(tasks: List<TaskInt>, recipients: Map<String, RecipientInt>,
                destinations: Map<String, DestinationInt>,
    ) {
        tasksCache.replaceAll(tasks, recipients, destinations)
    }

    /**
     * Unlike reorderTasks, this passes a task list along with the order and delegates to the
     * cache's normalizeTasks.
     */
    fun sortTasks(tasks: List<TaskInt>, sortOrder: List<String>) {
        tasksCache.normalizeTasks(tasks, sortOrder)
    }

    /**
     * Applies only an id order to the tasks already held, through the cache's sortTasks.
     */
    fun reorderTasks(tasksOrder: List<String>) {
        tasksCache.sortTasks(tasksOrder)
    }

    suspend fun selfAssign(taskIds: List<String>): SelfAssignResponse = withContext(coroutinesDispatcherIO) {
        // Exactly one id uses the single-task endpoint, and zero or several ids use the body form.
        // For example, ["a","b"] sends SelfAssignBody(["a","b"]), while ["a"] calls
        // selfAssign("a").
        val response = if (taskIds.size != 1) {
            api.workerServices.selfAssign(SelfAssignBody(taskIds))
        } else {
            api.workerServices.selfAssign(taskIds.first())
        }
        when (response) {
            is NetworkResponse.Success -> {
                // A null tasks field still counts as success, with no change to the cache.
                response.body.tasks?.let(tasksCache::updateTasks)
                return@withContext SelfAssignResponse.SUCCESS
            }

            is NetworkResponse.ServerError -> {
                TelrinexLogger.getInstance().e(TAG, "Unable to self assign: ${response.error}")
                // Error code 2200 in the body maps to the already-assigned result. Any other
                // server error, including one with no body, becomes INTERNAL_ERROR.
                if (response.body?.message?.error == ALREADY_ASSIGNED) {
                    return@withContext SelfAssignResponse.ALREADY_ASSIGNED_ERROR
                }
                return@withContext SelfAssignResponse.INTERNAL_ERROR
            }

            is NetworkResponse.NetworkError -> {
                TelrinexLogger.getInstance().d(TAG, "Unable to self assign: ${response.error}")
                return@withContext SelfAssignResponse.NETWORK_ERROR
            }
            is NetworkResponse.UnknownError -> {
                TelrinexLogger.getInstance().e(TAG, "Unable to self assign: ${response.error}")
                return@withContext SelfAssignResponse.INTERNAL_ERROR
            }
        }
    }

    suspend fun clearTasks() {
        tasksCache.clearAll()
    }

    companion object {
        /**
         * Server error code that selfAssign compares against body.message.error.
         */
        private const val ALREADY_ASSIGNED = 2200
        private const val TAG = "SDK:TasksRepository"
    }
}
