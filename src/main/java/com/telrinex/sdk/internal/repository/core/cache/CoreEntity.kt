/*
 * Defines the Room row for cached core data, keyed by uid. Its nested organization, tasks, driver,
 * recipients and destinations are each stored as JSON text through CoreDataConverters.
 */
package com.telrinex.sdk.internal.repository.core.cache

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import com.telrinex.sdk.internal.models.data.DestinationInt
import com.telrinex.sdk.internal.models.data.DriverInt
import com.telrinex.sdk.internal.models.data.OrganizationInt
import com.telrinex.sdk.internal.models.data.RecipientInt
import com.telrinex.sdk.internal.models.data.TaskInt

/**
 * Because uid is the primary key, CoreDao.insertData with an existing uid replaces the whole
 * stored row, and getCoreData returns at most one entity.
 */
@Entity(tableName = "core_table")
@TypeConverters(CoreDataConverters::class)
data class CoreEntity(
    @ColumnInfo(name = "org")
    val currentOrganization: OrganizationInt,
    @ColumnInfo(name = "tasks")
    val tasks: List<TaskInt>,
    @ColumnInfo(name = "driver")
    val driver: DriverInt,
    @ColumnInfo(name = "recipients")
    val recipients: Map<String, RecipientInt>,
    @ColumnInfo(name = "destinations")
    val destinations: Map<String, DestinationInt>,
    @PrimaryKey
    @ColumnInfo(name = "uid")
    val uid: String
)
