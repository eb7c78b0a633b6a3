package com.telrinex.sdk.managers

import android.util.Log
import com.telrinex.sdk.dataModels.AttachmentUploadInfo
import com.telrinex.sdk.dataModels.RefetchDataResponse
import com.telrinex.sdk.dataModels.SDKError
import com.telrinex.sdk.internal.SdkKoinHolder

import kotlinx.coroutines.flow.Flow

/**
 * Initialization state comes two ways. isInitialized gives the value at the moment it is read.
 * isInitializedFlow and sdkErrorFlow report later changes and any failure during setup.
 */
interface CoreManager {
    /**
     * Get current initialization status.
     * @return [Boolean] value indicating if CoreManager was initialized.
     */
    val isInitialized: Boolean

    /**
     * Get current initialization status.
     * @return Flow of Boolean indicating if CoreManager was initialized.
     */
    fun isInitializedFlow(): Flow<Boolean>

    /**
     * Get error that might occur during core managers initialization.
     * @return  Flow of [SDKError] possible to be thrown during initialization flow.
     */
    fun sdkErrorFlow(): Flow<SDKError>

    /**
     * Enable logcat logs
     *
     * @param logLevel Log.DEBUG by default, other options: Log.INFO, Log.WARN, Log.ERROR, Log.ASSERT, Log.VERBOSE
     */
    fun enableLogcatLog(logLevel: Int = Log.DEBUG)

    /**
     * Enable timber tree debug log
     *
     * @param logLevel Log.DEBUG by default, other options: Log.INFO, Log.WARN, Log.ERROR, Log.ASSERT, Log.VERBOSE
     */
    fun enableTimberLog(logLevel: Int = Log.DEBUG)

    /**
     * Get upload information for every ongoing upload
     * @return Flow of [AttachmentUploadInfo] value indicating id of the upload and upload status (UploadState).
     */
    fun attachmentUploadInfoFlow(): Flow<AttachmentUploadInfo>

    /**
     * Refresh Driver data from backend
     * @return [RefetchDataResponse] value indicating if the request was successfully completed.
     */
    suspend fun refetchData(): RefetchDataResponse

    /**
     * The getter has no backing field, so each read of instance resolves again through
     * SdkKoinHolder.
     */
    companion object {
        /**
         * get() takes its type argument from the declared CoreManager type, so Koin must have that
         * type bound.
         */
        val instance: CoreManager
            get() = SdkKoinHolder.getKoin().get()
    }
}
