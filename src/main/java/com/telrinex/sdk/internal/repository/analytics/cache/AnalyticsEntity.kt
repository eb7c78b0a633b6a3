/*
 * A cached analytics row identified by period plus start time, with its payload kept as text.
 */
package com.telrinex.sdk.internal.repository.analytics.cache

import androidx.room.Entity

@Entity(tableName = "analytics", primaryKeys = ["period", "from"])
internal data class AnalyticsEntity(
    val period: String,
    val from: Long,
    val to: Long,
    val data: String
)
