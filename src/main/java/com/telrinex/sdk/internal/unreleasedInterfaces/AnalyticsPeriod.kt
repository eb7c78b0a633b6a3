/*
 * Enumerates six analytics periods, from Today through Year, plus Custom.
 */
package com.telrinex.sdk.internal.unreleasedInterfaces

enum class AnalyticsPeriod {
    Week,
    Month,
    Year,
    Today,
    Yesterday,
    Custom
}
