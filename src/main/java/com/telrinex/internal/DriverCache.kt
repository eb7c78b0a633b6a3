/*
 * Holds the current driver and publishes it on a replaying shared flow, so a new collector
 * immediately receives the latest value. updateDriver stores the driver and then emits it on the
 * app scope, while setDriver stores it without emitting. clearDriver stores null and emits null
 * directly. Reads and writes of the field take the instance lock.
 */
package com.telrinex.internal

import com.telrinex.sdk.internal.TelrinexLogger
import com.telrinex.sdk.internal.models.data.DriverInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import org.koin.core.annotation.Single

@Single
internal class DriverCache(private val coroutineAppScope: CoroutineScope) {
    private companion object {
        private const val TAG = "SDK:DriverCache"
    }

    private var driver: DriverInt? = null
    /**
     * Replay of 1 with DROP_OLDEST keeps only the newest value, so emit never suspends.
     */
    private val driverFlow = MutableSharedFlow<DriverInt?>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val sharedDriverFlow: SharedFlow<DriverInt?> = driverFlow

    @Synchronized
    fun emitCurrentDriver() {
        // The driver is read when the coroutine starts, so the one emitted is the one current then,
        // or null once cleared.
        coroutineAppScope.launch {
            driverFlow.emit(synchronized(this@DriverCache) { driver })
        }
    }

    /**
     * Throws IllegalStateException while no driver is set, for example after clearDriver.
     */
    @Synchronized
    fun getDriver(): DriverInt {
        val d = driver
        if (d == null) {
            val msg = "driver isn't initialized - you should call initSdk first"
            TelrinexLogger.getInstance().e(TAG, msg)
            throw IllegalStateException(msg)
        }
        return d
    }

    @Synchronized
    fun updateDriver(driver: DriverInt?) {
        this.driver = driver
        emitCurrentDriver()
    }

    @Synchronized
    fun setDriver(driver: DriverInt?) {
        this.driver = driver
    }

    @Synchronized
    @Throws(Exception::class)
    fun updateDriverField(key: String, value: Any?) {
        this.getDriver().updateField(key, value)
    }

    /**
     * Not synchronized as a whole: setDriver takes the lock, and the null emission happens outside
     * it.
     */
    suspend fun clearDriver() {
        setDriver(null)
        driverFlow.emit(null)
    }
}
