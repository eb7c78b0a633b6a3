/*
 * Implements the public driver operations on top of DriverRepository. Reads map repository data to
 * public models. Duty changes are guarded by a pending flag and checked locally before any request
 * is sent. Photo uploads are handed to WorkManager and awaited. After each duty decision the
 * repository republishes the driver, so flow collectors see the current state.
 */
package com.telrinex.internal

import android.content.Context
import androidx.work.DirectExecutor
import androidx.work.Operation
import androidx.work.WorkManager
import com.telrinex.sdk.dataModels.Driver
import com.telrinex.sdk.dataModels.OnDutyResponse
import com.telrinex.sdk.dataModels.UpdateDriverResponse
import com.telrinex.sdk.internal.TelrinexLogger
import com.telrinex.sdk.internal.models.InternalToPublicMappers
import com.telrinex.sdk.internal.repository.driver.UploadProfileImageWorkManagerJob
import com.telrinex.sdk.managers.DriverManager
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.koin.core.annotation.Single

@Single
internal class DriverManagerImpl(
    private val context: Context,
    private val locationTracking: LocationTracking,
    private val driverRepository: DriverRepository,
    private val coroutinesDispatcherIO: CoroutineDispatcher,
    private val sdkSharedPreferences: SdkSettings,
    internal val internalToPublicMappers: InternalToPublicMappers
) : DriverManager {

    // Set while a duty status change is in progress
    private var onDutyPending = false

    /**
     * The !! throws NullPointerException when the mapper yields null for the repository's driver.
     */
    override val driver: Driver get() {
        return internalToPublicMappers.driverIntToDriver(driverRepository.driver)!!
    }

    /**
     * Builds a new DriverFlow on every read; nothing is cached.
     */
    override val driverFlow: Flow<Driver?> get() {
        return DriverFlow(driverRepository.driverFlow, this)
    }

    override suspend fun setDriverOnDutyStatus(onDuty: Boolean): OnDutyResponse {
        // Only the check-and-set runs under the lock. A second call that arrives while one is
        // pending returns SUCCESS at once, without waiting for the first result.
        synchronized(this@DriverManagerImpl) {
            if (onDutyPending) {
                return OnDutyResponse.SUCCESS
            }
            onDutyPending = true
        }
        try {
            // Every way out resets onDutyPending, a missing driver or a failed or cancelled request
            // too (finally), otherwise all later calls would return SUCCESS without doing anything.
            // Already in the requested state: no request is sent.
            if (onDuty == driver.isOnDuty) {
                onDutyPending = false
                driverRepository.publishDriver()
                return OnDutyResponse.SUCCESS
            }
            // Going off duty is refused while activeTaskId is set, and going on duty requires
            // location to be available; both cases return an error without sending a request.
            if (!onDuty && driver.activeTaskId != null) {
                onDutyPending = false
                driverRepository.publishDriver()
                return OnDutyResponse.ACTIVE_TASK_ERROR
            }

            if (onDuty && !locationTracking.isLocationAvailable(context)) {
                onDutyPending = false
                driverRepository.publishDriver()
                return OnDutyResponse.LOCATION_PERMISSION_ERROR
            }

            // Only this path reaches the repository's duty request, and its response is returned
            // unchanged.
            val response = driverRepository.setDutyStatus(onDuty, sdkSharedPreferences.getDeviceId())
            driverRepository.publishDriver()
            onDutyPending = false
            return response
        } finally {
            onDutyPending = false
        }
    }

    override suspend fun updateDriver(driver: Driver): UpdateDriverResponse {
        return driverRepository.updateDriver(driver)

    }

    override suspend fun uploadDriverProfilePhoto(filePath: String) {
        withContext(coroutinesDispatcherIO) {

            try {
                val workManager = WorkManager.getInstance(context)
                val workRequest = UploadProfileImageWorkManagerJob.createRequest(filePath)
                val operation = workManager
                    .enqueue(workRequest)

                val workResultFuture = operation.result

                // A future that has already completed is read directly. Because get() wraps a
                // failure in ExecutionException, its cause is rethrown instead.
                if (workResultFuture.isDone) {
                    try {
                        workResultFuture.get()
                    } catch (e: ExecutionException) {
                        throw e.cause ?: e

                    }
                } else {
                    // Otherwise the coroutine suspends until the future's listener resumes it, and
                    // cancelling the coroutine cancels the future.
                    suspendCancellableCoroutine<Operation.State.SUCCESS> { continuation ->
                        val listener = FutureResumeRunnable(continuation, workResultFuture)
                        // Calling ListenableFuture.addListener ensures that the code block will
                        // run on a `Executor` when the ListenableFuture is complete.
                        workResultFuture.addListener(listener, DirectExecutor.INSTANCE)

                        continuation.invokeOnCancellation(FutureCancelHandler(workResultFuture))
                    }
                }

                TelrinexLogger.getInstance().d( "SDK:${TAG}",
                    "Driver photo uploaded")
            } catch (t: Throwable) {
                TelrinexLogger.getInstance()
                    .d( "SDK:${TAG}",
                        "Driver photo failed to upload $t",
                    )
            }

        }
    }

    companion object {
        private const val TAG = "DriverManagerImpl"
    }
}
