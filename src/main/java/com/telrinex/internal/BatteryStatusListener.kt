/*
 * Callback contract for reporting when the device starts or stops charging.
 */
package com.telrinex.internal

interface BatteryStatusListener {
    fun onChargingChanged(isCharging: Boolean)
}
