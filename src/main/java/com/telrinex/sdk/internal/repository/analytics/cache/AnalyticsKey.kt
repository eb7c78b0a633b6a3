/*
 * A key that wraps only a period string, so equal periods give equal keys.
 */
package com.telrinex.sdk.internal.repository.analytics.cache

internal data class AnalyticsKey(val period: String)
