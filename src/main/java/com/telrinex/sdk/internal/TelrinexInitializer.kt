/*
 * Builds the SDK's dependency holder when androidx.startup runs this initializer. It reads
 * telrinex.properties from assets, merges two of its keys with package and device build fields
 * into a TelrinexSDKConfig, and passes that with the application context, IO dispatcher, a Room
 * database and URL overrides to SdkKoinHolder.start.
 */
package com.telrinex.sdk.internal

import android.content.Context
import android.os.Build
import androidx.room.Room
import androidx.startup.Initializer
import androidx.work.WorkManagerInitializer
import com.telrinex.sdk.internal.repository.TelrinexRoomDatabase
import kotlinx.coroutines.Dispatchers
import java.util.Properties

internal class TelrinexInitializer: Initializer<SdkKoinHolder> {
    override fun create(context: Context): SdkKoinHolder {
        val properties = Properties()

        try {
            // Load all the sdk configuration properties into the SDK
            context.assets.open("telrinex.properties").use(properties::load)
        } catch (e: Exception) {
            // The SDK can't be configured without its properties file, so startup stops here with
            // the cause.
            TelrinexLogger.getInstance().e("TelrinexInitializer", e.message)
            throw IllegalStateException("telrinex.properties is missing or unreadable", e)
        }

        // The package info's versionName may be null, and the config then gets an empty string.
        val sdkConfig = TelrinexSDKConfig(
            applicationName = properties.getProperty("applicationName"),
            versionName = context.packageManager.getPackageInfo(
                context.packageName,
                0
            ).versionName ?: "",
            applicationID = context.packageName,
            versionRelease = Build.VERSION.RELEASE,
            versionCodename = Build.VERSION.CODENAME,
            buildModel = Build.MODEL,
            buildId = Build.ID,
            sdkApplicationId = properties.getProperty("sdkApplicationId")
        )

        // Room's destructive fallback drops and recreates the "db" database when no migration
        // exists. Overrides keep only keys present in the file, so a file setting just baseUrl
        // yields a one-entry map.
        return SdkKoinHolder.start(
            context = context.applicationContext,
            telrinexSDKConfig = sdkConfig,
            coroutinesDispatcherIO = Dispatchers.IO,
            telrinexRoomDatabase = Room.databaseBuilder(
                context,
                TelrinexRoomDatabase::class.java,
                "db"
            ).fallbackToDestructiveMigration()
            .build(),
            // The backend's addresses may be set in telrinex.properties; the defaults stand otherwise.
            propertyOverrides = listOf("baseUrl", "wsUrl").mapNotNull { key -> properties.getProperty(key)?.let { key to it } }.toMap()
        )

    }
    /**
     * androidx.startup runs WorkManagerInitializer before create, so WorkManager is ready before
     * the holder starts.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(WorkManagerInitializer::class.java)
    }
}
