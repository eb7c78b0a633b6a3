/*
 * Implements TasksManager by coordinating the worker API with the driver, task, completed-task,
 * session and location-tracking repositories. startTask checks the driver's state, pauses tracking
 * and sends the last known location; only a successful response marks the task active.
 * completeTask first checks that the task is the driver's active task. It then cancels WorkManager
 * work tagged with the task id, enqueues one upload per attachment, sends completion details with
 * local tracking metrics, and releases the task on success. The read members map internal task
 * models to public ones, and completedTasksFlow uses the shared lastUserId field to decide when to
 * fetch from the server.
 */
package com.telrinex.internal

import android.content.Context
import android.os.Build
import androidx.work.WorkManager
import com.haroldadmin.cnradapter.NetworkResponse
import com.telrinex.sdk.dataModels.CompleteTaskResponse
import com.telrinex.sdk.dataModels.CompletedTask
import com.telrinex.sdk.dataModels.CompletedTasksResponse
import com.telrinex.sdk.dataModels.SelfAssignResponse
import com.telrinex.sdk.dataModels.StartTaskResponse
import com.telrinex.sdk.dataModels.Task
import com.telrinex.sdk.dataModels.TaskCompletionDetails
import com.telrinex.sdk.internal.TelrinexLogger
import com.telrinex.sdk.internal.api.API
import com.telrinex.sdk.internal.api.requestObjects.LocalTrackingInfo
import com.telrinex.sdk.internal.api.requestObjects.StartTaskRequestBody
import com.telrinex.sdk.internal.api.requestObjects.TaskCompletionDetailsBody
import com.telrinex.sdk.internal.api.requestObjects.TaskLocationData
import com.telrinex.sdk.internal.models.InternalToPublicMappers
import com.telrinex.sdk.internal.models.PublicToInternalMappers
import com.telrinex.sdk.internal.repository.tasks.UploadImageWorkManagerJob
import com.telrinex.sdk.managers.TasksManager
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.withContext
import org.koin.core.annotation.Single
import timber.log.Timber
import java.util.concurrent.ExecutionException

@Single
internal class TasksManagerImpl(
    private val context: Context,
    private val api: API,
    private val intervalDataFetcher: IntervalDataFetcher,
    private val sessionRepository: SessionRepository,
    private val locationTracking: LocationTracking,
    private val locationTrackingRepository: LocationTrackingFacade,
    private val completedTasksRepository: CompletedTasksRepository,
    private val tasksRepository: TasksRepository,
    private val driverRepository: DriverRepository,
    private val coroutinesDispatcherIO: CoroutineDispatcher,
    private val publicToInternalMappers: PublicToInternalMappers,
    private val internalToPublicMappers: InternalToPublicMappers,
    private val sdkSharedPreferences: SdkSettings
): TasksManager {

    /**
     * Last user id for which completedTasksFlow started a fetch. It is shared by all collectors of
     * that flow and reset to null when any collection completes, so the next collection fetches
     * again even for the same user.
     */
    private var lastUserId: String? = null

    override suspend fun completeTask(
        taskId: String,
        details: TaskCompletionDetails,
    ): CompleteTaskResponse {
        return withContext(coroutinesDispatcherIO) {
            val driverInt = driverRepository.driver
            val taskInt = tasksRepository.getTask(taskId)

            // Any mismatch counts as out of sync: no active task, a null active task, or a
            // different one. For example, if "A" is active and completeTask("B") is called, the
            // code marks the request time, forces a refetch and returns ALREADY_COMPLETED_ERROR
            // without calling the API.
            if(!driverRepository.hasActiveTask() || driverInt.activeTask == null || driverInt.activeTask != taskId) {
                TelrinexLogger.getInstance().d("SDK:TasksManagerImpl", "task should be in active state before completion - sync issue - force refetch" )
                completedTasksRepository.markRequestTime()
                intervalDataFetcher.forceRefetchModels()
                return@withContext CompleteTaskResponse.ALREADY_COMPLETED_ERROR
            }

            // Read once before any request; when it is null, the mapper receives null local
            // tracking info.
            val lapDataModel = locationTrackingRepository.locationModel

            try {
                // get() blocks until WorkManager finishes cancelling work tagged with this task
                // id, and this happens before the loop below enqueues uploads. A failed or
                // interrupted cancellation is only logged, and completion continues.
                WorkManager.getInstance(context).cancelAllWorkByTag(taskId).result.get()
            } catch (ee: ExecutionException) {
                TelrinexLogger.getInstance().e("SDK:TasksManagerImpl", ee)
            } catch (ee: InterruptedException) {
                TelrinexLogger.getInstance().e("SDK:TasksManagerImpl", ee)
            }
            // Enqueues one upload job per attachment. If the task is not in the repository, the
            // short id passed on is the literal text "null".
            for (attachment in details.attachments) {
                Timber.d("Uploading attachment $attachment")
                scheduleImageUpload(
                    attachment.getAttachmentUrl(),
                    attachment.attachmentId,
                    attachment.attachmentType,
                    taskId,
                    taskInt?.shortId ?: "null"
                )
            }

            // The mapper receives the public details, the repository's mocked-location count, and
            // a field-by-field copy of the tracking snapshot.
            val taskCompletionDetailsInt = publicToInternalMappers.taskCompletionDetailsToTaskCompletionDetailsInt(
                details, locationTrackingRepository.mockedLocationsCount, lapDataModel?.let {
                    LocalTrackingInfo(
                        it.taskStartedTimestamp,
                        it.firstLocationInMs,
                        it.totalDistance,
                        it.totalLocations,
                        it.gap10plusSec,
                        it.gap30plusSec,
                        it.gap60plusSec,
                        it.gap300plusSec,
                        it.gapLargest,
                        it.httpSuccessCount,
                        it.httpFailedCount,
                        it.websocketSuccessCount,
                        it.websocketFailedCount,
                        it.batchSuccessCount,
                        it.batchFailedCount,
                        it.mockedLocationsCount,
                        it.accuracyMoreThan50Count,
                        it.multipleDevices,
                        it.appNotKilledSinceTaskStarted
                    )
                }
            )

            val body = TaskCompletionDetailsBody(taskCompletionDetailsInt)

            // Only Success and the 2200 server error release the task locally; every other branch
            // leaves the driver's active task as it was.
            when (val res = api.workerServices.completeTask(taskId, body)) {
                is NetworkResponse.Success -> {
                    // Stores the server's routed distance estimate before releasing the task, so
                    // tracking state receives it while the task is still active.
                    locationTrackingRepository.setEstimatedServerDistance(res.body.metrics.estimatedRoutedDistance)
                    completedTasksRepository.markRequestTime()
                    driverRepository.releaseTask(taskId)
                    return@withContext CompleteTaskResponse.SUCCESS
                }
                is NetworkResponse.ServerError -> {
                    TelrinexLogger.getInstance().e("SDK:TasksManagerImpl", "Unable to complete task: ${res.body} ${res.error}")
                    // For error code 2200, the code releases the task, marks the request time,
                    // forces a refetch and returns ALREADY_COMPLETED_ERROR.
                    if(res.body?.message?.error == 2200){
                        driverRepository.releaseTask(taskId)
                        completedTasksRepository.markRequestTime()
                        intervalDataFetcher.forceRefetchModels()
                        return@withContext CompleteTaskResponse.ALREADY_COMPLETED_ERROR
                    }
                    // Error code 1900 splits on whether the message has a cause. With a cause the
                    // result is INTERNAL_ERROR; without one it is REQUIRED_PROPERTY_NOT_PROVIDED.
                    if (res.body?.message?.error == 1900) {
                        res.body?.message?.cause?.let {
                            TelrinexLogger.getInstance().e("SDK:TasksManagerImpl", "Should use error code: ${res.body} ${res.error}")
                            return@withContext CompleteTaskResponse.INTERNAL_ERROR
                        } ?: run {
                            TelrinexLogger.getInstance().e("SDK:TasksManagerImpl", "Required property not provided: ${res.body} ${res.error}")
                            return@withContext CompleteTaskResponse.REQUIRED_PROPERTY_NOT_PROVIDED
                        }
                    }
                    // Any other server error code, or a body without a message, ends here.
                    TelrinexLogger.getInstance().e("SDK:TasksManagerImpl", "Internal error: ${res.body} ${res.error}")
                    return@withContext CompleteTaskResponse.INTERNAL_ERROR
                }
                is NetworkResponse.NetworkError -> {
                    TelrinexLogger.getInstance().e("SDK:TasksManagerImpl", "Unable to complete task: ${res.error}")
                    return@withContext CompleteTaskResponse.NETWORK_ERROR
                }
                is NetworkResponse.UnknownError -> {
                    TelrinexLogger.getInstance().e("SDK:TasksManagerImpl", "Unable to complete task: ${res.error}")
                    return@withContext CompleteTaskResponse.INTERNAL_ERROR
                }
            }
        }
    }

    /**
     * Re-emits on each repository emission; a null entity maps to null rather than ending the
     * flow.
     */
    override fun getCompletedTaskFlow(taskId: String): Flow<CompletedTask?> {
        return completedTasksRepository.observeCompletedTask(taskId).map { entity ->
            entity?.let { internalToPublicMappers.cTaskIntToCompletedTask(it.completedTask) }
        }
    }

    /**
     * Each read of this getter builds a new flow. The window is 1000 * 60 * 60 * 24 * 8 =
     * 691,200,000 ms before the time of the read.
     */
    override val completedTasksFlow: Flow<CompletedTasksResponse> get() {
        val tasks = completedTasksRepository.observeCompletedTasks(
            System.currentTimeMillis() - (1000L * 60 * 60 * 24 * 8) // yesterday and 7 days before
        )
        val userId = sessionRepository.authInfoFlow().map { it?.userId }

        // combine emits whenever either source emits, and the value passed on is always the
        // repository list unchanged; fetching is only a side effect. For example, first "u1"
        // triggers a fetch, and "u1" again does not. Switching to "u2" fetches, while null neither
        // fetches nor clears lastUserId.
        return tasks.combine(userId) { completedTasks, currentUserId ->
            if (currentUserId != null && currentUserId != lastUserId) {
                lastUserId = currentUserId
                // This recomputes the cutoff at fetch time, so it can be later than the one used
                // for the observed query above.
                val formatEarliestCompletionTimeRequested =
                    System.currentTimeMillis() - (1000L * 60 * 60 * 24 * 8) // yesterday and 7 days before
                completedTasksRepository.fetchCompletedTasks(
                    currentUserId,
                    formatEarliestCompletionTimeRequested
                )
            }
            completedTasks
        }
            .onCompletion { lastUserId = null }
    }

    /**
     * A synchronous snapshot that returns null when no task has this id.
     */
    override fun getTaskById(taskId: String): Task? {
        return tasksRepository.getTask(taskId)?.let {
            internalToPublicMappers.taskIntToTask(it)
        }
    }

    /**
     * Takes the first task with a matching id on every tasksFlow emission and emits null while it
     * is absent.
     */
    override fun getTaskByIdFlow(taskId: String): Flow<Task?> {
        return tasksRepository.tasksFlow.map { tasks ->
            tasks.find { it.id == taskId }?.let {
                internalToPublicMappers.taskIntToTask(it)
            }
        }
    }

    /**
     * Maps the current repository list again on each access.
     */
    override val tasks: List<Task> get() {
        return tasksRepository.tasks.map { internalToPublicMappers.taskIntToTask(it) }
    }

    override val tasksFlow: Flow<List<Task>> get() {
        return tasksRepository.tasksFlow.map { tasks ->
            tasks.map { internalToPublicMappers.taskIntToTask(it) }
        }
    }

    /**
     * Does nothing when there is no auth info or no user id; otherwise it fetches the same
     * eight-day window without touching lastUserId.
     */
    override suspend fun refreshCompletedTasks() {
        val authInfo = sessionRepository.getAuthInfo()
        authInfo?.let {
            val userId = authInfo.userId
            userId?.let {
                val formatEarliestCompletionTimeRequested =
                    System.currentTimeMillis() - (1000L * 60 * 60 * 24 * 8) // yesterday and 7 days before

                completedTasksRepository.fetchCompletedTasks(
                    userId,
                    formatEarliestCompletionTimeRequested
                )
            }
        }
    }

    /**
     * Passes the ids straight to the repository, which produces the response.
     */
    override suspend fun selfAssignTask(taskIds: List<String>): SelfAssignResponse {
        return tasksRepository.selfAssign(taskIds)
    }

    /**
     * Runs on the IO dispatcher. It checks local driver state, pauses tracking, sends the start
     * request with the current location, and maps the response to a StartTaskResponse.
     */
    override suspend fun startTask(taskId: String): StartTaskResponse {
        return withContext(coroutinesDispatcherIO) {
            // Both checks happen before tracking is paused or any request is made. An off-duty
            // driver gets INTERNAL_ERROR.
            if (!driverRepository.driver.onDuty) {
                return@withContext StartTaskResponse.INTERNAL_ERROR
            } else if (driverRepository.hasActiveTask()) {
                return@withContext StartTaskResponse.ACTIVE_TASK_ERROR
            }

            // Tracking stays paused only after a successful start.
            locationTrackingRepository.pauseTracking()

            // When no location is known, the request body carries null location data.
            val lastLocation = locationTracking.getLastKnownLocation()

            when (
                val res = api.workerServices.startTask(
                    taskId = taskId, startTaskRequestBody = StartTaskRequestBody(
                        sdkSharedPreferences.getDeviceId(),
                        lastLocation?.let {
                            // Coordinates are ordered longitude then latitude. API 31 added
                            // Location.isMock; earlier versions use isFromMockProvider.
                            TaskLocationData(
                                location = listOf(it.longitude, it.latitude),
                                elevation = it.altitude,
                                speed = it.speed.toDouble(),
                                accuracy = it.accuracy.toDouble(),
                                bearing = it.bearing.toDouble(),
                                // mocked unless it came from the app's own "MY_PROVIDER"
                                isMocked = (if (Build.VERSION.SDK_INT >= 31) it.isMock else it.isFromMockProvider) &&
                                    (it.provider == null || it.provider != "MY_PROVIDER")
                            )
                        }
                    )
                )
            ) {
                is NetworkResponse.Success -> {
                    // Marks the task active on the driver and in the tasks, and publishes both.
                    driverRepository.startTask(taskId)
                    return@withContext StartTaskResponse.SUCCESS
                }
                is NetworkResponse.ServerError -> {
                    TelrinexLogger.getInstance().d("SDK:TasksManagerImpl", "Unable to start task: ${res.body} ${res.error}")
                    // Every failure branch resumes tracking. Only a successful start leaves it paused.
                    locationTrackingRepository.resumeTracking()

                    // Only the server error code decides the result; a null body or message falls
                    // to INTERNAL_ERROR.
                    when (res.body?.message?.error) {
                        2200 -> {
                            // Uses setActiveTask rather than startTask, so the task is recorded as
                            // active locally even though this call did not start it.
                            driverRepository.setActiveTask(taskId)
                            return@withContext StartTaskResponse.ALREADY_STARTED_ERROR
                        }
                        2201 -> return@withContext StartTaskResponse.UNAVAILABLE_ERROR
                        2202 -> return@withContext StartTaskResponse.PREREQUISITE_NOT_COMPLETED_ERROR
                        else -> {
                            TelrinexLogger.getInstance().e("SDK:TasksManagerImpl", "Unable to start task: ${res.body} ${res.error}")
                            return@withContext StartTaskResponse.INTERNAL_ERROR
                        }
                    }
                }
                is NetworkResponse.NetworkError -> {
                    TelrinexLogger.getInstance().d("SDK:TasksManagerImpl", "Unable to start task: ${res.error}")
                    locationTrackingRepository.resumeTracking()
                    return@withContext StartTaskResponse.NETWORK_ERROR
                }
                is NetworkResponse.UnknownError -> {
                    TelrinexLogger.getInstance().e("SDK:TasksManagerImpl", "Unable to start task: ${res.error}")
                    locationTrackingRepository.resumeTracking()
                    return@withContext StartTaskResponse.INTERNAL_ERROR
                }
            }
        }
    }

    /**
     * First records the file path as scheduled in the "IS_SCHEDULED" preferences, then enqueues a
     * WorkManager upload request for it.
     */
    private fun scheduleImageUpload(
        filePath: String,
        uploadId: String,
        type: String,
        taskId: String,
        taskShortId: String
    ) {
        val checkIsEnqueued = context.getSharedPreferences(
            "IS_SCHEDULED",
            Context.MODE_PRIVATE
        )
        // apply() writes the flag asynchronously. The flag is set before the job is enqueued and
        // is never cleared in this class.
        checkIsEnqueued
            .edit()
            .putBoolean(filePath, true)
            .apply()

        // WorkManager receives the request built by UploadImageWorkManagerJob, including the
        // current session's user id.
        WorkManager.getInstance(context).enqueue(
            UploadImageWorkManagerJob.createUploadRequest(
                filePath = filePath,
                uploadId = uploadId,
                type = type,
                taskId = taskId,
                userId = sessionRepository.getAuthInfo()?.userId!!,
                taskShortId = taskShortId
            )
        )
    }
}
