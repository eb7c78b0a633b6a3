/*
 * Bridges a ListenableFuture to a suspended coroutine. When run after the future completes, it
 * resumes with the value; on a failure it resumes with the ExecutionException's cause; and it
 * cancels the coroutine when the future was cancelled.
 */
package com.telrinex.internal

import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

// Resumes the continuation with the outcome of the completed future
internal class FutureResumeRunnable<T>(
    private val continuation: CancellableContinuation<T>,
    private val future: ListenableFuture<T>
) : Runnable {

    override fun run() {
        try {
            // get() does not block here when the runnable is registered as the future's completion
            // listener.
            continuation.resume(future.get())
        } catch (throwable: Throwable) {
            val cause = throwable.cause ?: throwable
            if (throwable is CancellationException) {
                continuation.cancel(cause)
            } else {
                continuation.resumeWithException(cause)
            }
        }
    }
}
