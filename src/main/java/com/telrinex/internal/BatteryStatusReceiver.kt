/*
 * Translates Android power-connected and power-disconnected broadcasts into charging-state
 * callbacks on the listener passed to the constructor.
 */
package com.telrinex.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BatteryStatusReceiver(private val batteryStatusReceiverListener: BatteryStatusListener) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is dropped, so registering for extra actions produces no callback.
        when (intent.action) {
            Intent.ACTION_POWER_CONNECTED -> batteryStatusReceiverListener.onChargingChanged(true)
            Intent.ACTION_POWER_DISCONNECTED -> batteryStatusReceiverListener.onChargingChanged(false)
            else -> {} // ignored
        }
    }
}
