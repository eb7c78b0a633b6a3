/*
 * Publishes attachment upload outcomes as AttachmentUploadInfo events on uploadFlow.
 * emitAttachmentUpload runs the emit in a coroutine on the app scope. Callers therefore return at
 * once, and the event arrives later, only at collectors already subscribed.
 */
package com.telrinex.internal

import com.telrinex.sdk.dataModels.AttachmentUploadInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import org.koin.core.annotation.Single

@Single
internal class AttachmentUploadNotifier(
    private val coroutineAppScope: CoroutineScope
) {

    /**
     * With no replay and one extra slot under DROP_OLDEST, emit never suspends. If a collector
     * lags, the oldest unread event is dropped in favour of the newest.
     */
    private val _uploadFlow = MutableSharedFlow<AttachmentUploadInfo>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    val uploadFlow: SharedFlow<AttachmentUploadInfo> = _uploadFlow

    fun emitAttachmentUpload(
        success: Boolean,
        isSignature: Boolean,
        taskId: String,
        taskShortId: String,
        error: String,
        attachmentId: String,
        additionalAttempts: Int,
    ) {
        coroutineAppScope.launch {
            _uploadFlow.emit(
                AttachmentUploadInfo(
                    success = success,
                    signature = isSignature,
                    taskId = taskId,
                    taskShortId = taskShortId,
                    error = error,
                    attachmentId = attachmentId,
                    retries = additionalAttempts
                )
            )
        }
    }

}
