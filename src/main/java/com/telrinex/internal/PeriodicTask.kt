package com.telrinex.internal

import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

internal class PeriodicTask(
    private val executeIntervalMs: Long,
    private val callback: Executable
) {
    private var executor: ScheduledExecutorService? = null
    private var pendingTask: Future<*>? = null

    fun isRunning(): Boolean {
        val task = pendingTask
        return task != null && !task.isCancelled
    }

    fun cancel() {
        pendingTask?.cancel(true)
        // The executor's thread ends with it; start creates a new one.
        executor?.shutdown()
        executor = null
    }

    /**
     * Any running schedule is cancelled first, so at most one schedule exists. The executor is
     * created when none is running.
     */
    fun start(initialDelay: Long = 0L) {
        if (isRunning()) {
            cancel()
        }

        if (executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor()
        }

        // With a fixed delay, each run starts executeIntervalMs after the previous one ends, so
        // slow callbacks stretch the period.
        pendingTask = executor?.scheduleWithFixedDelay({
            execute()
        }, initialDelay, executeIntervalMs, TimeUnit.MILLISECONDS)
    }

    private fun execute() {
       callback.execute()
    }
}
