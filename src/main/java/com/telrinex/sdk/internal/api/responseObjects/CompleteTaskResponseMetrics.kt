/*
 * Holds a single Double, estimatedRoutedDistance, with no default or checks.
 */
package com.telrinex.sdk.internal.api.responseObjects

data class CompleteTaskResponseMetrics(
    val estimatedRoutedDistance: Double
)
