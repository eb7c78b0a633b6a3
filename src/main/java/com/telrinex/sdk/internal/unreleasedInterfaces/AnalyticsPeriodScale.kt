/*
 * Enumerates the two analytics period scales: Day and Week.
 */
package com.telrinex.sdk.internal.unreleasedInterfaces

enum class AnalyticsPeriodScale {
    Day,
    Week
}
