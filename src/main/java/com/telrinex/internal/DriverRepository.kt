/*
 * Keeps the signed-in driver's state in a DriverCache and syncs it with the worker service. Local
 * edits such as the active task, vehicle and task list go straight to the cache. The suspend
 * methods call the API on the IO dispatcher and turn each NetworkResponse outcome into a value, an
 * exception or a result enum. Task start and release write to both the driver and TasksRepository
 * before publishing either, and duty-status and profile changes reach the cache only after the
 * server accepts them.
 */
package com.telrinex.internal

import com.google.gson.GsonBuilder
import com.haroldadmin.cnradapter.NetworkResponse
import com.telrinex.sdk.dataModels.Driver
import com.telrinex.sdk.dataModels.OnDutyResponse
import com.telrinex.sdk.dataModels.UpdateDriverResponse
import com.telrinex.sdk.internal.TelrinexLogger
import com.telrinex.sdk.internal.api.API
import com.telrinex.sdk.internal.api.requestObjects.StatusData
import com.telrinex.sdk.internal.api.requestObjects.WorkerStatusBody
import com.telrinex.sdk.internal.models.data.DriverInt
import com.telrinex.sdk.internal.models.data.TaskInt
import com.telrinex.sdk.internal.models.data.VehicleInt
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.koin.core.annotation.Single

@Single
internal class DriverRepository(
    private val coroutinesDispatcherIO: CoroutineDispatcher,
    private val api: API,
    private val sessionRepository: SessionRepository,
    private val tasksRepository: TasksRepository,
    private val driverCache: DriverCache,
    private val driverDiffHelper: DriverDiffBuilder,
) {
    companion object {
        private const val TAG = "SDK:DriverRepository"
    }

    /**
     * Read from the cache on every access, so callers always get whatever the cache currently
     * holds rather than a value captured by this class.
     */
    val driver: DriverInt
        get() = driverCache.getDriver()

    val driverFlow: SharedFlow<DriverInt?>
        get() = driverCache.sharedDriverFlow

    fun isOnDuty(): Boolean {
        return driverCache.getDriver().onDuty
    }

    /**
     * startTask and releaseTask call this only after all their cache writes are done, so
     * subscribers to driverFlow are notified once per operation.
     */
    internal fun publishDriver() {
        driverCache.emitCurrentDriver()
    }

    fun setActiveTask(taskId: String) {
        driverCache.setDriver(driverCache.getDriver().copy(activeTask = taskId))
    }

    /**
     * Both a null and an empty activeTask count as having no active task.
     */
    fun hasActiveTask() = !driverCache.getDriver().activeTask.isNullOrEmpty()

    /**
     * The key and value are passed to the cache untyped, so the caller must supply a key and value
     * type the cache accepts.
     */
    internal fun putCacheValue(key: String, value: Any?) {
        driverCache.updateDriverField(key, value)
    }

    /**
     * Picks the entry from the returned list whose id equals the session's userId. Every failure
     * path throws instead of returning null, so callers must catch. With no auth info the id is
     * compared against an empty string.
     */
    suspend fun fetchDriver() = withContext(coroutinesDispatcherIO) {
        when (val response = api.workerServices.getDrivers()) {
            is NetworkResponse.Success -> {
                response.body.forEach { driver ->
                    if (driver.id == sessionRepository.getAuthInfo()?.userId ?: "") {
                        TelrinexLogger.getInstance().d(TAG, "Driver fetched")
                        return@withContext driver
                    }
                }
                TelrinexLogger.getInstance()
                    .e(TAG, "Unable to load profile - Wrong driver in response ${response.body}")
                // Reached when the list is empty or no entry matches the session user.
                throw IllegalStateException()
            }
            is NetworkResponse.ServerError -> {
                TelrinexLogger.getInstance()
                    .e(TAG, "Unable to load profile: ${response.body} ${response.error}")
                // A ServerError may carry no error object, so a generic message is used in that
                // case.
                if (response.error != null) {
                    throw Exception(response.error)
                } else {
                    throw Exception("Server error")
                }
            }
            is NetworkResponse.NetworkError -> {
                TelrinexLogger.getInstance().d(TAG, "Unable to load driver: ${response.error}")
                // The network exception is rethrown unchanged, so callers see its original type.
                throw response.error
            }
            is NetworkResponse.UnknownError -> {
                TelrinexLogger.getInstance().e(TAG, "Unable to load driver: ${response.error}")
                throw Exception(response.error)
            }
        }
    }

    /**
     * Builds a new list from the current tasks, so changing the result does not change the
     * repository.
     */
    fun getNonSelfAssignableTasks(): MutableList<TaskInt> {
        val list: MutableList<TaskInt> = mutableListOf()
        tasksRepository.tasks.forEach { task ->
            if (!task.isSelfAssignable)
                list.add(task)
        }
        return list
    }

    internal fun startTask(taskId: String) {
        // The task is recorded as active on both the driver and the task repository before either
        // is published.
        setActiveTask(taskId)
        tasksRepository.setWorkerActiveTask(taskId)
        publishDriver()
        tasksRepository.publishTasks()
    }

    fun setVehicle(vehicle: VehicleInt?) {
        driverCache.setDriver(driverCache.getDriver().copy(vehicle = vehicle))
    }

    internal fun releaseTask(taskId: String) {
        // Drops the task from the driver first, then from the task repository, and only then
        // publishes both.
        removeTaskFromDriver(taskId)
        tasksRepository.removeTask(taskId)
        publishDriver()
        tasksRepository.publishTasks()
    }

    /**
     * Clears activeTask even when taskId is not the active task, and removes every matching entry.
     * For example, tasks [a, b, a] with activeTask b and taskId a gives tasks [b] with activeTask
     * null.
     */
    internal fun removeTaskFromDriver(taskId: String) {
        driverCache.setDriver(driverCache.getDriver().run {
            copy(activeTask = null, tasks = tasks.filter { it != taskId })
        })
    }

    internal fun setDriver(driver: DriverInt) {
        driverCache.updateDriver(driver)
    }

    /**
     * Failures are logged and reported as false rather than thrown. The worker id comes from the
     * cached driver, so the cache must already hold the signed-in driver.
     */
    suspend fun pushStatusData(data: StatusData) = withContext(coroutinesDispatcherIO) {
        when (val response =
            api.workerServices.setWorkerUserData(workerId = driver.id, statusData = data)) {
            is NetworkResponse.Success -> {
                TelrinexLogger.getInstance().d(TAG, "DriverInt's StatusData pushed successfully")
                true
            }
            is NetworkResponse.ServerError -> {
                TelrinexLogger.getInstance().d(
                    TAG,
                    "DriverInt's StatusData failed to push ${response.body}"
                )
                false
            }
            is NetworkResponse.NetworkError -> {
                TelrinexLogger.getInstance().d(
                    TAG,
                    "DriverInt's StatusData failed to push - network error ${response.error}"
                )
                false
            }
            is NetworkResponse.UnknownError -> {
                TelrinexLogger.getInstance().e(
                    TAG,
                    "DriverInt's StatusData failed to push ${response.error}"
                )
                false
            }
        }
    }

    /**
     * The duty flag is sent as 1 for on duty and 0 for off duty.
     */
    suspend fun setDutyStatus(onDuty: Boolean, reason: String) = withContext(coroutinesDispatcherIO) {
        when (val response = api.workerServices
            .setWorkerDutyStatus(driver.id, WorkerStatusBody(if (onDuty) 1 else 0, reason))) {
            is NetworkResponse.Success -> {
                // The cache changes only on success, so after any failure isOnDuty still reports
                // the previous state.
                driverCache.updateDriver(driverCache.getDriver().copy(onDuty = onDuty))
                OnDutyResponse.SUCCESS
            }
            is NetworkResponse.ServerError -> {
                TelrinexLogger.getInstance().e(
                    TAG,
                    "Unable to set worker duty status: ${response.body} ${response.error}"
                )
                // Any server error code other than 2200, or a body with no code, maps to
                // INTERNAL_ERROR.
                when {
                    // 2200: the worker has an active task on another account
                    response.body?.message?.error == 2200 ->
                        OnDutyResponse.ACTIVE_TASK_OTHER_ACCOUNT_ERROR

                    else -> OnDutyResponse.INTERNAL_ERROR
                }
            }
            is NetworkResponse.NetworkError -> {
                TelrinexLogger.getInstance()
                    .d(TAG, "Unable to set worker duty status: ${response.error}")
                OnDutyResponse.NETWORK_ERROR
            }
            is NetworkResponse.UnknownError -> {
                TelrinexLogger.getInstance()
                    .e(TAG, "Unable to set worker duty status: ${response.error}")
                OnDutyResponse.INTERNAL_ERROR
            }
        }
    }

    suspend fun updateDriver(updatedDriver: Driver) = withContext(coroutinesDispatcherIO) {
        // serializeNulls keeps null fields in the diff as JSON nulls instead of dropping them, so
        // an update can clear a field on the server.
        val gson = GsonBuilder().serializeNulls().create()
        // The diff is built from the cached driver and the requested driver, so only the fields
        // the builder reports are sent.
        val updatesJson = gson.toJson(
            driverDiffHelper.buildDriverUpdates(
                driver,
                updatedDriver
            )
        )
        val postBody: RequestBody = updatesJson.toRequestBody("application/json; charset=utf-8".toMediaType())

        // Unlike the other calls, the worker id here comes from the session's auth info, and an
        // empty string is sent when there is none.
        when (val response = api.workerServices
            .updateWorker(
                workerId = sessionRepository.getAuthInfo()?.userId ?: "",
                updatesBody = postBody
            )) {
            is NetworkResponse.Success -> {
                // The cache is replaced with the driver returned by the server, not with the
                // locally built update.
                setDriver(response.body)
                UpdateDriverResponse.SUCCESS
            }
            is NetworkResponse.ServerError -> {
                when (response.body?.message?.error) {
                    // 1901: the phone number belongs to another account
                    1901 ->
                        UpdateDriverResponse.PHONE_NUMBER_IN_USE
                    else -> {
                        // Error codes other than 1901 are logged with the body and error and
                        // reported as INTERNAL_ERROR.
                        TelrinexLogger.getInstance().e(
                            TAG,
                            "Unknown error ${response.body} ${response.error?.message} ${response.error}"
                        )
                        UpdateDriverResponse.INTERNAL_ERROR
                    }
                }
            }
            is NetworkResponse.NetworkError -> {
                TelrinexLogger.getInstance().d(TAG, "Network error ${response.error.message}")
                UpdateDriverResponse.NETWORK_ERROR
            }
            is NetworkResponse.UnknownError -> {
                TelrinexLogger.getInstance().e(TAG, "Unknown error ${response.error.message}")
                UpdateDriverResponse.INTERNAL_ERROR
            }
        }
    }

    /**
     * Delegates to the cache's suspend clear. Until the driver is fetched or set again, reads
     * through driver go to whatever state the cache is left in.
     */
    internal suspend fun clearDriver() {
        driverCache.clearDriver()
    }
}
