/*
 * Immutable snapshot of charging state and battery level that BatteryStatusManager emits.
 */
package com.telrinex.internal

data class BatteryStatus(val isCharging: Boolean, val batteryPercent: Float)
