package com.telrinex.sdk.managers

import com.telrinex.sdk.dataModels.CompleteTaskResponse
import com.telrinex.sdk.dataModels.CompletedTask
import com.telrinex.sdk.dataModels.CompletedTasksResponse
import com.telrinex.sdk.dataModels.SelfAssignResponse
import com.telrinex.sdk.dataModels.StartTaskResponse
import com.telrinex.sdk.dataModels.Task
import com.telrinex.sdk.dataModels.TaskCompletionDetails
import com.telrinex.sdk.internal.SdkKoinHolder

import kotlinx.coroutines.flow.Flow

/**
 * getTaskById returns Task? and getCompletedTaskFlow emits CompletedTask?, so either lookup can
 * yield null. selfAssignTask takes a list, so several tasks can be
 * self-assigned in one call.
 */
interface TasksManager {

    /**
     * Current list of tasks assigned to driver.
     */
    val tasks: List<Task>

    /**
     * Flow of current list of tasks assigned to driver.
     */
    val tasksFlow: Flow<List<Task>>

    /**
     * Obtain a Flow with current list of tasks completed by driver. Use [refreshCompletedTasks] in order to update this list.
     */
    val completedTasksFlow: Flow<CompletedTasksResponse>

    /**
     * Get task from current task list.
     *
     * @param taskId ID of the task.
     * @return [Task] object for the given id.
     */
    fun getTaskById(taskId: String): Task?

    /**
     * Get flow of [Task] for id [taskId].
     *
     * @return Flow of [Task].
     */
    fun getTaskByIdFlow(taskId: String): Flow<Task?>

    /**
     * Get task from completed task list. Check [completedTasksFlow]
     *
     * @param taskId ID of the task.
     * @return Flow of [CompletedTask].
     */
    fun getCompletedTaskFlow(taskId:String): Flow<CompletedTask?>

    /**
     * Start task
     *
     * @param taskId ID of the task.
     * @return [StartTaskResponse] with the response to starting the task.
     */
    suspend fun startTask(taskId: String): StartTaskResponse

    /**
     * Complete task
     *
     * @param taskId ID of the task.
     * @param completionDetails Information to complete the task.
     * @return [CompleteTaskResponse] with the response to the task completion.
     */
    suspend fun completeTask(
        taskId: String,
        completionDetails: TaskCompletionDetails
    ): CompleteTaskResponse

    /**
     * The method will self-assign driver to tasks matching [taskIds].
     *
     * @param taskIds Task Ids to self assign.
     * @return [SelfAssignResponse] with the response to self assign the tasks.
     */
    suspend fun selfAssignTask(taskIds: List<String>): SelfAssignResponse

    /**
     * Load Completed Tasks for current authenticated driver.
     */
    suspend fun refreshCompletedTasks()

    /**
     * instance is resolved through SdkKoinHolder on each read. A caller holding the result keeps
     * the object from that read.
     */
    companion object {
        // The get() type argument comes from the declared TasksManager type.
        val instance: TasksManager
            get() = SdkKoinHolder.getKoin().get()
    }
}
