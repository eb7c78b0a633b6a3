/*
 * Tracks whether the device is charging and its battery level, and publishes BatteryStatus
 * snapshots to collectors of statusFlow. initialize reads the sticky battery-changed intent for
 * starting values, then registers a BatteryStatusReceiver for power connect and disconnect
 * broadcasts that calls back into onChargingChanged. destroy unregisters that receiver. Reading
 * batteryLevel re-queries the sticky intent and can also trigger an emission while charging.
 */
package com.telrinex.internal

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

import com.telrinex.sdk.internal.TelrinexLogger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

import org.koin.core.annotation.Single

/**
 * Keeps track of the state of the device's charger and of the battery percent.
 * Charging status changes are emitted on [statusFlow].
 *
 * [BatteryStatusReceiver] is a receiver that receives updates on
 * charger connection/disconnection state
 */
@Single
@Suppress("DEPRECATION")
internal class BatteryStatusManager(
    private val context: Context,
    private val coroutineAppScope: CoroutineScope,
) : BatteryStatusListener {

    private var receiver: BatteryStatusReceiver? = null
    private var isCharging = false
    /**
     * With no replay, a new collector only sees later statuses; one buffered slot with DROP_OLDEST
     * means emit never suspends, and a lagging collector keeps only the newest pending status.
     */
    private val mutableStatusFlow: MutableSharedFlow<BatteryStatus> = MutableSharedFlow(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val statusFlow: SharedFlow<BatteryStatus> = mutableStatusFlow
    /**
     * Stays at 1f, meaning full, until initialize or batteryLevel reads a real value.
     */
    private var batteryPercent = 1f

    private fun emitStatus() {
        // The snapshot is built inside the coroutine, so it carries the field values at the time
        // the coroutine runs, not at the time emitStatus was called.
        coroutineAppScope.launch {
            mutableStatusFlow.emit(BatteryStatus(isCharging, batteryPercent))
        }
    }

    fun initialize() {
        TelrinexLogger.getInstance().d(LOG_TAG, "initializeSuspend")
        // Passing a null receiver returns the current sticky battery intent without subscribing to
        // further updates.
        val intent = context.registerReceiver(
            null,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED),
        )
        val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: BatteryManager.BATTERY_STATUS_UNKNOWN
        intent?.let {
            // Level divided by scale gives a fraction, e.g. 57 / 100 = 0.57.
            batteryPercent =
                it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1).toFloat() /
                    it.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        }
        // A full battery counts as charging; initialize sets this state without emitting it.
        isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL
        val intentFilter = IntentFilter().apply {
            addAction(Intent.ACTION_POWER_DISCONNECTED)
            addAction(Intent.ACTION_POWER_CONNECTED)
        }
        receiver = BatteryStatusReceiver(this)
        context.registerReceiver(receiver, intentFilter)
    }

    fun isCharging(): Boolean {
        return isCharging
    }

    override fun toString(): String {
        return "BatteryStatusManager: isStatusCharging = $isCharging, batteryPercent = $batteryPercent\n"
    }

    fun destroy() {
        TelrinexLogger.getInstance().d(LOG_TAG, "destroySuspend")
        receiver?.let {
            try {
                // Failures such as the receiver no longer being registered are logged rather than
                // thrown.
                context.unregisterReceiver(it)
            } catch (e: Exception) {
                TelrinexLogger.getInstance().e(LOG_TAG, e)
            }
            receiver = null
        }
    }

    val batteryLevel: Float
        get() {
            try {
                val batteryStatus = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
                // With no intent, level -1 over scale 1 gives -1f, which is then stored and
                // returned.
                val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: 1
                val batteryPercent = level.toFloat() / scale
                updateBatteryPercent(batteryPercent)
                return batteryPercent
            } catch (_: Exception) {
                return -1f
            }
        }

    fun getBatteryPercent(): Float {
        return batteryPercent
    }

    /**
     * Emits only while charging and only on a threshold crossing, e.g. 0.65 to 0.72 crosses 0.7
     * and emits, 0.72 to 0.75 does not, and 0.45 to 0.38 crosses 0.4 and emits.
     */
    private fun updateBatteryPercent(batteryPercent: Float) {
        if (isCharging && (this.batteryPercent < 0.7f && batteryPercent > 0.7f ||
                    this.batteryPercent > 0.4f && batteryPercent < 0.4f)
        ) {
            this.batteryPercent = batteryPercent
            emitStatus()
        } else {
            this.batteryPercent = batteryPercent
        }
    }

    /**
     * Repeated broadcasts with the same charging state update nothing visible and emit no
     * duplicate status.
     */
    override fun onChargingChanged(isCharging: Boolean) {
        val statusHasChanged = isCharging != this.isCharging
        this.isCharging = isCharging
        if (statusHasChanged) {
            emitStatus()
        }
    }

    companion object {
        private const val LOG_TAG = "SDK:BatteryStatusManager"
    }
}
