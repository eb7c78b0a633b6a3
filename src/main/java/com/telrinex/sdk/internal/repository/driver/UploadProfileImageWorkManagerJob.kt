package com.telrinex.sdk.internal.repository.driver

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.haroldadmin.cnradapter.NetworkResponse
import com.telrinex.internal.SessionRepository
import com.telrinex.sdk.internal.TelrinexLogger
import com.telrinex.sdk.internal.SdkKoinHolder
import com.telrinex.sdk.internal.api.API
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Please read documentation for [WorkManager]
 *
 * This is a [Worker], which is the unit of asynchronous work for the WorkManager system.
 *
 * @param context to be passed to Worker superclass
 * @param workerParams to be passed to Worker superclass
 */
internal class UploadProfileImageWorkManagerJob(
    context: Context,
    workerParams: WorkerParameters
) : Worker(context, workerParams), KoinComponent {

    /**
     * Resolved lazily through getKoin(), so from the SDK's own Koin instance.
     */
    private val session: SessionRepository by inject()
    private val api: API by inject()

    companion object RequestFactory {

        /**
         * This creates a new one-time worker request that will upload a profile image to the user's Telrinex Account.
         *
         * One-time being that this worker will only do this once before finishing.
         */
        fun createRequest(filePath: String): OneTimeWorkRequest {

            /**
             * This is how we pass data into the WorkManagerJob from outside.
             *
             * This filePath is used when making the upload request.
             */
            val data = workDataOf("filePath" to filePath)

            /**
             * Only run while a network connection is available.
             */
            val constraints: Constraints = Constraints
                .Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // Each retry doubles the wait from 10 seconds: 10, 20, 40, 80 seconds and so on.
            return OneTimeWorkRequest.Builder(UploadProfileImageWorkManagerJob::class.java)
                /**
                 * Back off of 10 seconds then increase exponentially.
                 */
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
                .setConstraints(constraints)
                .setInputData(data)
                .build()
        }
    }

    /**
     * This defines the work to perform when the worker is run.
     */
    override fun doWork(): Result {

        // The key must match the one set in createRequest.
        val filePath = inputData.getString("filePath")

        /**
         * We did not define the filePath correctly, can only fail.
         */
        if (filePath == null) {
            TelrinexLogger.getInstance().e("UPLOAD_PROFILE_JOB", "Failure: Shouldn't happen: Parameter filePath is null")
            return Result.failure()
        }

        val imageFile = File(filePath)

        /**
         * If the File given length is 0 (the file doesn't exist), then this job has failed,
         * no retrying.
         */
        if (imageFile.length() == 0L) {
            // File.length() is also 0 for a file that exists but is empty, so that case fails too.
            TelrinexLogger.getInstance().e("UPLOAD_PROFILE_JOB", "Failure: File doesn't exist (0 length) for job:$filePath")
            return Result.failure()
        }

        /**
         * If the user has logged out since this request was made, we cannot proceed,
         * but we may be able to proceed in the future if the user logs back in.
         */
        if (session.getAuthInfo() == null) {
            TelrinexLogger.getInstance().e("UPLOAD_PROFILE_JOB","There is no active session, user needs to log in again for job $filePath, retrying")
            // Goes through the same exponential backoff as other retries, and keeps retrying while
            // no one is logged in.
            return Result.retry()
        }

        TelrinexLogger.getInstance().d("UPLOAD_PROFILE_JOB","Running profile image job: $filePath")

        // OkHttp reads the file when the request is written, so it must still exist during the
        // upload.
        val imageBody = File(filePath)
            .asRequestBody("image/png".toMediaTypeOrNull())

        // The image goes in form field "blob" under a fixed name and PNG type, whatever the file's
        // real format.
        val image = MultipartBody.Part.createFormData("blob", "attachment.png", imageBody)
        // Sent as a plain-text part holding "true".
        val setImageOnModel = "true".toRequestBody("text/plain".toMediaTypeOrNull())

        /**
         * Block until the upload finishes, so the outcome of the network call
         * becomes the result of this job.
         */
        return runBlocking {

            // Blocks the worker thread until the call returns; each NetworkResponse type below
            // maps to one WorkManager result.
            val response = api.workerServices.uploadWorkerImage(image, setImageOnModel)

            when (response) {
                is NetworkResponse.Success -> {
                    TelrinexLogger.getInstance().d("UPLOAD_PROFILE_JOB","Upload finished successfully for job: $filePath")
                    Result.success()
                }
                is NetworkResponse.ServerError -> {
                    if (response.code == 500 || response.code == 404 || response.code == 400) {
                        /**
                         * These codes are treated as permanent failures; other server errors are retried.
                         */
                        TelrinexLogger.getInstance().e("UPLOAD_PROFILE_JOB","Failure: Upload failed for job: $filePath with ${response.code}")
                        Result.failure()
                    } else {
                        // Any other server code, such as 401 or 503, is retried.
                        TelrinexLogger.getInstance().d("UPLOAD_PROFILE_JOB","Uknown error for job $filePath, retrying: ${response.body}")
                        Result.retry()
                    }
                }
                is NetworkResponse.NetworkError -> {
                    TelrinexLogger.getInstance().d("UPLOAD_PROFILE_JOB","Network error, retrying for job: $filePath")
                    /**
                     * If this work fails, we retry and get to backoff.
                     */
                    Result.retry()
                }
                is NetworkResponse.UnknownError -> {
                    // This covers responses that could not be handled as success or server error,
                    // and they are retried.
                    TelrinexLogger.getInstance().e("UPLOAD_PROFILE_JOB","Unknown response code, retrying for job: $filePath")
                    Result.retry()
                }
            }
        }
    }

    /**
     * Points inject() at the SDK's Koin holder rather than the global Koin context.
     */
    override fun getKoin(): Koin = SdkKoinHolder.getKoin()
}
