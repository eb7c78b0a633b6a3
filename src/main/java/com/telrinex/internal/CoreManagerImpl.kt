/*
 * Implements the public CoreManager facade by forwarding each call to an injected collaborator,
 * and keeps no state of its own. Initialization status and its flow come from the component
 * initializer cache's authentication state. Errors come from location tracking, upload progress
 * from the upload notifier, and refetching from the interval data fetcher.
 */
package com.telrinex.internal

import com.telrinex.sdk.dataModels.AttachmentUploadInfo
import com.telrinex.sdk.dataModels.RefetchDataResponse
import com.telrinex.sdk.dataModels.SDKError
import com.telrinex.sdk.internal.TelrinexLogger
import com.telrinex.sdk.managers.CoreManager
import kotlinx.coroutines.flow.Flow
import org.koin.core.annotation.Single

@Single
internal class CoreManagerImpl(
    private val componentInitializerCache: ComponentInitializerCache,
    private val locationTracking: LocationTracking,
    private val attachmentUploadManager: AttachmentUploadNotifier,
    private val intervalDataFetcher: IntervalDataFetcher
) : CoreManager {

    override fun attachmentUploadInfoFlow(): Flow<AttachmentUploadInfo> = attachmentUploadManager.uploadFlow

    /**
     * Each logging method first turns on its output on the shared logger instance and then applies
     * the level as given.
     */
    override fun enableLogcatLog(logLevel: Int) {
        TelrinexLogger.getInstance().enableLogcatLog()
        TelrinexLogger.getInstance().setLogLevel(logLevel)
    }

    override fun enableTimberLog(logLevel: Int) {
        TelrinexLogger.getInstance().enableTimberLog()
        TelrinexLogger.getInstance().setLogLevel(logLevel)
    }

    /**
     * Initialized here means authenticated in the cache, read again on every access.
     */
    override val isInitialized: Boolean get() = componentInitializerCache.isAuthenticated

    override fun isInitializedFlow(): Flow<Boolean> = componentInitializerCache.authStateFlow

    /**
     * Reduces the fetcher's Boolean to the two response values, so callers cannot tell why a
     * refetch failed.
     */
    override suspend fun refetchData(): RefetchDataResponse {

        val success = intervalDataFetcher.forceRefetchModels()

        return if (success) {
            RefetchDataResponse.SUCCESS
        } else {
            RefetchDataResponse.ERROR
        }
    }

    override fun sdkErrorFlow(): Flow<SDKError> = locationTracking.getErrorFlow()
}
