/*
 * Runs a WorkManager job that uploads one stored image as a multipart request. Before uploading,
 * it checks the session, the retry budget, the file's state, the user's identity and, when a task
 * id is given, that the server reports the task as completed. createUploadRequest packs the job's
 * parameters into input data, and doWork reads them back by the same keys. Per-upload state lives
 * in the "TelrinexUpload" preferences: an attempt counter keyed by the bare upload id, and a
 * failure trail keyed "FailLog_" plus the id; "IS_SCHEDULED" holds a flag keyed by the file path.
 * Outcomes are reported through recordUploadResult; final ones clear this state, while transient
 * ones return retry so WorkManager reschedules with backoff.
 */
package com.telrinex.sdk.internal.repository.tasks

import android.content.Context
import android.net.Uri
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.haroldadmin.cnradapter.NetworkResponse
import com.telrinex.internal.AttachmentUploadNotifier
import com.telrinex.internal.SessionRepository
import com.telrinex.sdk.internal.TelrinexLogger
import com.telrinex.sdk.internal.SdkKoinHolder
import com.telrinex.sdk.internal.api.API
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Worker runs doWork on a background thread supplied by WorkManager, so the blocking network calls
 * inside runBlocking don't stall the main thread.
 */
internal class UploadImageWorkManagerJob(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams),
    KoinComponent {
    companion object {
        /**
         * Builds the request for the caller to enqueue, and the input keys must match those read
         * in doWork. The tags let work be found or cancelled by user id or task id. The first run
         * waits 10 seconds, and each retry result waits with exponential backoff starting at 10
         * seconds (roughly 10, 20, 40 seconds), up to WorkManager's maximum.
         */
        fun createUploadRequest(
            filePath: String,
            uploadId: String,
            type: String,
            taskId: String,
            userId: String,
            taskShortId: String,
        ): OneTimeWorkRequest {
            val data = workDataOf(
                "filePath" to filePath,
                "uploadId" to uploadId,
                "taskId" to taskId,
                "taskShortId" to taskShortId,
                "type" to type,
                "userId" to userId,
            )

            // The job only runs while a network connection is available.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            return OneTimeWorkRequest.Builder(UploadImageWorkManagerJob::class.java)
                .addTag("WORKMANAGER_TAG")
                .addTag(userId)
                .addTag(taskId)
                .setInitialDelay(10, TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
                .setConstraints(constraints)
                .setInputData(data)
                .build()
        }
    }

    /**
     * Resolved lazily on first use through getKoin, so it comes from the SDK's own container.
     */
    private val session: SessionRepository by inject()

    private val api: API by inject()

    private val uploadNotifier: AttachmentUploadNotifier by inject()

    /**
     * Deletes the attempt counter. commit writes synchronously, so the removal is stored before
     * the job returns its result.
     */
    private fun removeUploadRecord(uploadId: String) {
        val sharedPref = applicationContext.getSharedPreferences("TelrinexUpload", Context.MODE_PRIVATE)
        val editor = sharedPref.edit()
        editor.remove(uploadId)
        editor.commit()
    }

    /**
     * Clears the flag that is keyed by the file path, not by the upload id.
     */
    private fun removeScheduledFlag(filePath: String?) {
        val sharedIds = applicationContext.getSharedPreferences("IS_SCHEDULED", Context.MODE_PRIVATE)
        sharedIds.edit().remove(filePath).commit()
    }

    private fun getRetryCount(uploadId: String): Int {
        // How many times this job was rescheduled
        val sharedPref = applicationContext.getSharedPreferences("TelrinexUpload", Context.MODE_PRIVATE)
        // A missing key reads as 0, so a new upload starts with no counted attempts.
        return sharedPref.getInt(uploadId, 0)
    }

    /**
     * Checks run in a fixed order, and the first one that fails decides the result: missing
     * session, exhausted budget, missing file, empty file, wrong user, task completion, then the
     * upload itself. The session and user checks return retry before continueWithUpload increments
     * the counter, so those retries don't count toward the 50-attempt limit.
     */
    override fun doWork(): Result {
        val filePath = inputData.getString("filePath")
        val uploadId = inputData.getString("uploadId")
        val type = inputData.getString("type")
        val taskId = inputData.getString("taskId")
        val taskShortId = inputData.getString("taskShortId")
        val userId = inputData.getString("userId")

        TelrinexLogger.getInstance().e(
            "UPLOAD_JOB",
            "Uploading $filePath $taskId $taskShortId $userId $uploadId $type",
        )
        // filePath, uploadId and type are required; taskId, taskShortId and userId may be null and
        // are handled further down.
        if (filePath != null && uploadId != null && type != null) {
            if (null == session.getAuthInfo()) {
                TelrinexLogger.getInstance().e(
                    "UPLOAD_JOB",
                    "There is no active session, user needs to log in again for job $filePath $uploadId, retrying",
                )
                return Result.retry()
            }

            // Example: a stored count of 51 gives 51 > 50, so the job ends here for good; with 50,
            // one more attempt still goes ahead, allowing 51 attempts in all.
            if (hasExceededRetries(uploadId)) {
                TelrinexLogger.getInstance().e(
                    "UPLOAD_JOB",
                    "Max retry limit reached for job $filePath $uploadId $type",
                )
                recordUploadResult(uploadId, userId, false, type == "SIGNATURE", taskId ?: "null", taskShortId ?: "null", "Max retry limit reached")
                removeScheduledFlag(filePath)
                // The trail is appended to and logged before clearFailLog erases it, so the full
                // history reaches the log once.
                appendFailLog(uploadId, "MAX LIMIT")
                logRetryFailure(uploadId)
                clearFailLog(uploadId)
                removeUploadRecord(uploadId)
                return Result.failure()
            }

            var path = Uri.parse(filePath).path
            if (!File(path!!).exists()) {
                TelrinexLogger.getInstance()
                    .e(
                        "UPLOAD_JOB",
                        "There is no file for job $filePath  $uploadId $type",
                    )
                recordUploadResult(uploadId, userId, false, type == "SIGNATURE", taskId ?: "null", taskShortId ?: "null", "File doesn't exist")
                removeScheduledFlag(filePath)
                appendFailLog(uploadId, "NO FILE")
                logRetryFailure(uploadId)
                clearFailLog(uploadId)
                removeUploadRecord(uploadId)
                return Result.failure()
            }
            path = Uri.parse(filePath).path
            val file = File(path!!)
            // An empty file is reported as failed, but the job retries and keeps the scheduled
            // flag, the counter and the trail, so the file is checked again on the next run.
            if (file.exists() && file.length() == 0L) {
                TelrinexLogger.getInstance().e(
                    "UPLOAD_JOB",
                    "There is no data (0 length) in the file for job $filePath  $uploadId $type",
                )
                recordUploadResult(uploadId, userId, false, type == "SIGNATURE", taskId ?: "null", taskShortId ?: "null", "File can't be opened - 0 length")
                appendFailLog(uploadId, "0 LENGTH")
                logRetryFailure(uploadId)
                return Result.retry()
            }

            // A null userId always lands here and retries; the case with no session has already
            // returned above.
            if (userId == null || userId != session.getAuthInfo()?.userId) {
                TelrinexLogger.getInstance().e(
                    "UPLOAD_JOB",
                    "Different user logged in for job $filePath $uploadId $type, retrying",
                )
                return Result.retry()
            }

            if (taskId != null) {
                TelrinexLogger.getInstance().d("UPLOAD_JOB", "Running job: $taskId $type $uploadId $filePath $userId")
                // runBlocking bridges the suspending API calls into the synchronous doWork.
                return runBlocking {
                    when (val result = api.workerServices.getCompletedTask(taskId)) {
                        is NetworkResponse.Success -> {
                            // A completion time of 0 means the task isn't completed yet, so the
                            // upload waits; any other value lets it proceed.
                            return@runBlocking if (result.body.completionDetails.time != 0L) {
                                continueWithUpload(filePath, uploadId, type, userId, taskId, taskShortId ?: "null")
                            } else {
                                appendFailLog(uploadId, "NOTCOMPLETED")
                                logRetryFailure(uploadId)
                                TelrinexLogger.getInstance().e(
                                    "UPLOAD_JOB",
                                    "Task isn't yet completed, reschedule $filePath $uploadId",
                                )
                                Result.retry()
                            }
                        }
                        is NetworkResponse.ServerError -> {
                            // Error code 1400 in the body retries without touching the failure
                            // trail; other server errors record "SERVER" first.
                            if (result.body?.message?.error == 1400) {
                                TelrinexLogger.getInstance()
                                    .e("UPLOAD_JOB", "Just retry: Can't access: ${result.body}")
                                return@runBlocking Result.retry()
                            }
                            appendFailLog(uploadId, "SERVER")
                            logRetryFailure(uploadId)
                            TelrinexLogger.getInstance().e(
                                "UPLOAD_JOB",
                                "getCompletedTask wrong response code (reschedule): ${result.body}",
                            )
                            return@runBlocking Result.retry()
                        }
                        is NetworkResponse.NetworkError -> {
                            appendFailLog(uploadId, "NETWORK")
                            logRetryFailure(uploadId)
                            TelrinexLogger.getInstance().e(
                                "UPLOAD_JOB",
                                "getCompletedTask NETWORK (reschedule): ${result.error}",
                            )
                            Result.retry()
                        }
                        is NetworkResponse.UnknownError -> {
                            appendFailLog(uploadId, "UNKNOWN")
                            logRetryFailure(uploadId)
                            TelrinexLogger.getInstance().e(
                                "UPLOAD_JOB",
                                "getCompletedTask UNKNOWN (reschedule): ${result.error}",
                            )
                            Result.retry()
                        }
                    }
                }
            } else {
                // Without a task id, the completion check is skipped and the text "null" is passed
                // as both task ids.
                return continueWithUpload(filePath, uploadId, type, userId, "null", "null")
            }
        }

        // Reached only when filePath, uploadId or type is null. The job can't run, so any named
        // file is deleted and the job fails without retry.
        if (uploadId != null) {
            TelrinexLogger.getInstance().d("UPLOAD_JOB", "Removing file for job:$uploadId")
        }

        if (filePath != null) {
            TelrinexLogger.getInstance().d("UPLOAD_JOB", "Removing file for job:$filePath")
            deleteFile(filePath)
        }
        TelrinexLogger.getInstance().e("UPLOAD_JOB", "Failure: Shouldn't happen: Parameters are null")
        removeScheduledFlag(filePath)
        return Result.failure()
    }

    /**
     * KoinComponent's inject resolves through this method, so the injected fields come from
     * SdkKoinHolder's container rather than the global one.
     */
    override fun getKoin(): Koin {
        return SdkKoinHolder.getKoin()
    }

    /**
     * Only logs here; stored counters and flags remain, and continueWithUpload checks isStopped
     * before starting a request.
     */
    override fun onStopped() {
        TelrinexLogger.getInstance().e(
            "UPLOAD_JOB",
            "Removing unnecessary job ${inputData.getString("uploadId")} ${inputData.getString("taskId")}",
        )
        super.onStopped()
    }

    /**
     * The content is zeroed before the file is removed.
     */
    private fun deleteFile(filePath: String) {
        overwriteAndDelete(File(Uri.parse(filePath).path!!))
    }

    private fun clearFailLog(uploadId: String) {
        val sharedPref = applicationContext.getSharedPreferences("TelrinexUpload", Context.MODE_PRIVATE)
        val editor = sharedPref.edit()
        editor.remove("FailLog_$uploadId")
        editor.commit()
    }

    /**
     * Only logs the trail; nothing is changed.
     */
    private fun logRetryFailure(uploadId: String) {
        val sharedPref = applicationContext.getSharedPreferences("TelrinexUpload", Context.MODE_PRIVATE)
        TelrinexLogger.getInstance().d("UPLOAD_JOB", "Retry failure log: ${sharedPref.getString("FailLog_$uploadId", "")}")
    }

    private fun hasExceededRetries(uploadId: String): Boolean {
        return getRetryCount(uploadId) > 50
    }

    /**
     * Counts an attempt, then posts a multipart form with the parts "blob" (sent as
     * attachment.png, type image/png), "attachmentId" and "type". The counter rises before the
     * request, so a run that is stopped or dies mid-upload still counts toward the limit.
     */
    private fun continueWithUpload(filePath: String, uploadId: String, type: String, userId: String, taskId: String, taskShortId: String): Result {
        if (isStopped) {
            TelrinexLogger.getInstance().e("UPLOAD_JOB", "Failure: continueWithUpload and isStopped")
            return Result.failure()
        }
        incrementRetryCount(uploadId)

        val file = File(Uri.parse(filePath).path!!)
        val requestFile = file.asRequestBody("image/png".toMediaTypeOrNull())
        val body = MultipartBody.Part.createFormData("blob", "attachment.png", requestFile)
        val attachmentIdPart = MultipartBody.Part.createFormData("attachmentId", uploadId)
        val typePart = MultipartBody.Part.createFormData("type", type)

        return runBlocking {
            when (
                val result = api.workerServices.uploadTaskImage(
                    attachmentId = attachmentIdPart,
                    type = typePart,
                    image = body,
                )
            ) {
                is NetworkResponse.Success -> {
                    // The counter is still present here, so the notification carries the number of
                    // attempts, e.g. 1 after a first successful try.
                    recordUploadResult(uploadId, userId, true, type == "SIGNATURE", taskId, taskShortId, "")
                    deleteFile(filePath)
                    removeScheduledFlag(filePath)
                    logRetryFailure(uploadId)
                    clearFailLog(uploadId)
                    TelrinexLogger.getInstance().e("UPLOAD_JOB", "Image upload success")
                    removeUploadRecord(uploadId)
                    Result.success()
                }
                is NetworkResponse.ServerError -> {
                    // 400, 404 and 500 are treated as final: the upload is reported failed and its
                    // flag and trail are cleared. If the worker was stopped by then, it returns
                    // before deleting the file and the counter.
                    if (result.code == 500 || result.code == 404 || result.code == 400) {
                        recordUploadResult(uploadId, userId, false, type == "SIGNATURE", taskId, taskShortId, result.code.toString())
                        removeScheduledFlag(filePath)
                        appendFailLog(uploadId, "500400404")
                        logRetryFailure(uploadId)
                        clearFailLog(uploadId)
                        TelrinexLogger.getInstance().e(
                            "UPLOAD_JOB",
                            "Image upload failed $filePath $uploadId ${result.code}",
                        )
                        if (isStopped) return@runBlocking Result.failure()

                        deleteFile(filePath)
                        removeUploadRecord(uploadId)
                        return@runBlocking Result.failure()
                    }
                    // Any other server code, such as 503, records "INTERNAL" and retries.
                    appendFailLog(uploadId, "INTERNAL")
                    logRetryFailure(uploadId)
                    TelrinexLogger.getInstance().e(
                        "UPLOAD_JOB",
                        "INTERNAL (reschedule):  $filePath $uploadId ${result.body} ${result.error}",
                    )
                    Result.retry()
                }
                is NetworkResponse.NetworkError -> {
                    appendFailLog(uploadId, "IOException")
                    logRetryFailure(uploadId)
                    TelrinexLogger.getInstance().e(
                        "UPLOAD_JOB",
                        "Image upload failed - network (reschedule) $filePath $uploadId ${result.error}",
                    )
                    Result.retry()
                }
                is NetworkResponse.UnknownError -> {
                    appendFailLog(uploadId, "CODE")
                    logRetryFailure(uploadId)
                    TelrinexLogger.getInstance().e(
                        "UPLOAD_JOB",
                        "Image upload failed - unknown (reschedule) $filePath $uploadId ${result.error}",
                    )
                    Result.retry()
                }
            }
        }
    }

    /**
     * Emits only when userId equals the current session's user. Elvis binds tighter than ==, so
     * with no session the comparison is against an empty string and fails unless userId is empty.
     * additionalAttempts reads the counter, which callers remove only after this call.
     */
    private fun recordUploadResult(
        attachmentId: String,
        userId: String?,
        success: Boolean,
        signature: Boolean,
        taskId: String,
        taskShortId: String,
        error: String,
    ) {
        if (userId != null && userId == session.getAuthInfo()?.userId ?: "") {
            uploadNotifier.emitAttachmentUpload(
                success = success,
                isSignature = signature,
                taskId = taskId,
                taskShortId = taskShortId,
                error = error,
                attachmentId = attachmentId,
                additionalAttempts = getRetryCount(attachmentId),
            )
        }
    }

    /**
     * Writes zeros over the file in 4096-byte chunks, then deletes it. Example: 10,000 bytes are
     * written as 4096, 4096 and 1808; pos then reaches 12,288, past the length, which ends the
     * loop. After an IOException, the delete is still attempted.
     */
    private fun overwriteAndDelete(file: File) {
        if (file.exists()) {
            val length = file.length()

            try {
                val raf = RandomAccessFile(file, "rw")
                var pos = 0L
                val buf = ByteArray(4096)

                while (pos < length) {
                    val bytesToWrite = Math.min(buf.size.toLong(), length - pos)
                    raf.write(buf, 0, bytesToWrite.toInt())
                    pos += buf.size.toLong()
                }
                raf.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            val deleted = file.delete()
            if (!deleted) {
                TelrinexLogger.getInstance().d("UPLOAD_JOB", "File couldn't be deleted ${file.absolutePath}")
            }
        } else {
            TelrinexLogger.getInstance().d("UPLOAD_JOB", "File doesn't exist ${file.absolutePath}")
        }
    }

    /**
     * The log fires when the count read before incrementing is 10, 20, 30 and so on, that is, on
     * the 11th, 21st, 31st attempt.
     */
    private fun incrementRetryCount(uploadId: String) {
        val sharedPref = applicationContext.getSharedPreferences("TelrinexUpload", Context.MODE_PRIVATE)
        val retryCount = sharedPref.getInt(uploadId, 0)
        if (retryCount != 0 && retryCount % 10 == 0) {
            logRetryFailure(uploadId)
            TelrinexLogger.getInstance().d(
                "UPLOAD_JOB",
                "increaseMaxRetries  $uploadId: $retryCount",
            )
        }
        val editor = sharedPref.edit()
        editor.putInt(uploadId, retryCount + 1)
        editor.commit()
    }

    /**
     * Each entry is appended with a leading space, so " NETWORK" later becomes " NETWORK SERVER";
     * a missing key starts from the empty default.
     */
    private fun appendFailLog(uploadId: String, failure: String) {
        val sharedPref = applicationContext.getSharedPreferences("TelrinexUpload", Context.MODE_PRIVATE)
        val existing = sharedPref.getString("FailLog_$uploadId", "")
        val editor = sharedPref.edit()
        editor.putString("FailLog_$uploadId", "$existing $failure")
        editor.commit()
    }
}
