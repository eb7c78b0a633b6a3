package com.telrinex.internal

import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CompletionHandler

// Cancels the future when the awaiting coroutine is cancelled
internal class FutureCancelHandler(private val future: ListenableFuture<*>) : CompletionHandler {
    override fun invoke(cause: Throwable?) {
        // false: a running job is not interrupted, only the future is cancelled.
        future.cancel(false)
    }
}
