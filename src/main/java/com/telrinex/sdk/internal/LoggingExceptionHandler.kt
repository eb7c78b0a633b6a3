/*
 * Logs any coroutine failure that reaches this handler through the SDK logger instead of letting
 * it propagate; the caller supplies the context key.
 */
package com.telrinex.sdk.internal

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * CoroutineExceptionHandler that logs on failure.
 */
public class LoggingExceptionHandler(
    key: CoroutineExceptionHandler.Key,
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    /**
     * The context argument is ignored; only the exception's type and message are logged.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        TelrinexLogger.getInstance().e(TAG, "Coroutine failed $exception ${exception.localizedMessage}")
    }

    private companion object {
        const val TAG: String = "SDK"
    }
}
