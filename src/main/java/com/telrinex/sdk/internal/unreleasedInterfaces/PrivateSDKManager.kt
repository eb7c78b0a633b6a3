package com.telrinex.sdk.internal.unreleasedInterfaces

import android.location.Location
import androidx.lifecycle.LiveData
import androidx.work.WorkInfo
import com.google.common.util.concurrent.ListenableFuture
import com.telrinex.sdk.internal.SdkKoinHolder
import kotlinx.coroutines.flow.Flow
import okhttp3.OkHttpClient

/**
 * **PRIVATE:**
 * This interface is private only to first-party mobile apps. These methods should not be used
 * publicly as they are not guaranteed to maintain their functionality into the future, and the usage of
 * these features in public apps may not function properly.
 *
 * Methods in this interface might be removed completely without deprecating them beforehand.
 */
internal interface PrivateSDKManager {
    /**
     * **PRIVATE:**
     * Retrieves chat contacts
     *
     */
    suspend fun getChatContacts(): List<ChatContact>

    /**
     * **PRIVATE:**
     * Retrieves the Twilio token
     */
    suspend fun twilioToken(): String

    /**
     * **PRIVATE:**
     * Whether or not the driver is eligible for using the Zendrive SDK.
     */
    val isZendriveEnabled: Boolean

    /**
     * **PRIVATE:**
     * The key for the Zendrive SDK.
     * @return Zendrive SDK key if Zendrive is available for this organization,
     * null otherwise.
     */
    val zendriveKey: String?

    /**
     * **PRIVATE:** Observes analytics flow for fetching {@link AnalyticsResponse}s.
     * @return analytics flow
     */
    val analyticsFlow: Flow<AnalyticsResponse>

    /**
     * **PRIVATE:** Updates which period should be shown when analytics are fetched.
     */
    suspend fun setAnalyticsPeriod(period: AnalyticsPeriod, from: Long, to: Long)

    /**
     * **PRIVATE:**
     * Whether or not the driver is eligible for using the Pendo SDK.
     */
    val isPendoSDKEnabled: Boolean

    /**
     * **PRIVATE:**
     * Whether not the organization is eligible for using the chat feature.
     */
    val isChatEnabled: Boolean

    /**
     * **PRIVATE:**
     * Indicates whether or not the organization has an extended analytics feature enabled.
     */
    val isExtendedAnalyticsEnabled: Boolean

    /**
     * **PRIVATE:**
     * Indicates the maxiumum analytics date range (in milliseconds) that can be requested.
     */
    val maximumAnalyticsDataRange: Long

    /**
     * **PRIVATE:**
     * Retrieves the scandit key.
     */
    val scanditKey: String?

    /**
     * **PRIVATE:**
     * The customer support email for this logged in organization as a string.
     */
    val driverSupportEmail: String

    /**
     * **PRIVATE:**
     * Process the string from the webSocket message.
     */
    fun processWebSocketMessage(message: String)

    /**
     * **PRIVATE:**
     * Retrieves the most recent location retrieved by the location manager
     */
    val lastKnownLocation: Location?

    /**
     * **PRIVATE:**
     * Obtains the latest phone number used to log into the sdk
     */
    val latestLoginPhoneNumber: String?

    /**
     * **PRIVATE:**
     * Whether or not the organization prefers to use metric or imperial for its displays
     */
    val preferredDistanceUnits: DistanceUnits?

    /**
     * **PRIVATE:**
     * The current location tracking model.
     */
    val locationTrackingModel: LocationTrackingModel

    /**
     * **PRIVATE:**
     * Whether an upload has been scheduled for the file at the given path.
     */
    fun isUploadScheduled(filePath: String): Boolean

    /**
     * **PRIVATE:**
     * @return all of the pending attachments for upload
     */
    val pendingAttachmentUploads: LiveData<MutableList<WorkInfo>>

    /**
     * **PRIVATE:**
     * Get all the pending attachments for upload
     */
    val pendingAttachmentUploadsFuture: ListenableFuture<MutableList<WorkInfo>>

    /**
     * **PRIVATE:**
     * Check to see whether or not there are any pending / in-progress work tasks
     */
    fun hasPendingAttachments(): Boolean

    /**
     * **PRIVATE:**
     * Basic OkHttpClient.
     */
    val okHttpClient: OkHttpClient

    /**
     * **PRIVATE:**
     * Listen for the backgrounded reminder about an unfinished task with this registered.
     * @param listener The `CompleteTaskReminderListener`.
     */
    fun subscribeForCompleteTaskReminder(listener: CompleteTaskReminderListener)

    /**
     * **PRIVATE:**
     * Stop listening for the backgrounded reminder about an unfinished task with this registered.
     * @param listener The same `CompleteTaskReminderListener` used for subscribing in the first place.
     */
    fun unsubscribeFromCompleteTaskReminder(listener: CompleteTaskReminderListener)

    /**
     * **PRIVATE:**
     * Sign up for network state updates. This will broadcast if the network is detected or lost via the listener.
     * @param connectivityStateListener Is notified when a network became available.
     */
    fun subscribeForNetworkStateUpdates(connectivityStateListener: ConnectivityStateListener)

    /**
     * **PRIVATE:**
     * Stop signing up for network state updates. This will broadcast if the network is detected or lost via the listener.
     * @param connectivityStateListener Will be unsubscribed from the network state.
     */
    fun unsubscribeFromNetworkStateUpdates(connectivityStateListener: ConnectivityStateListener)

    /**
     * Implementations are registered through subscribeForCompleteTaskReminder. Removal takes the
     * same instance, so keep a reference to the listener you subscribed.
     */
    interface CompleteTaskReminderListener {
        /**
         * Will be called indicating that the driver has been backgrounded and there is a task left
         * to complete.
         */
        fun onRemindToCompleteTask()
    }

    /**
     * The instance is resolved from the root scope on every access and is not cached here. Koin
     * must already hold a PrivateSDKManager definition, or the lookup fails.
     */
    companion object {
        /**
         * **PRIVATE:**
         * Helper method for retrieving this interface from the dependency injector if needed.
         */
        val instance: PrivateSDKManager
            get() = SdkKoinHolder.getKoin().get<PrivateSDKManager>()
    }

    /**
     * The implementation maps only a "preferredUnitType" of "Imperial" (any letter case) to
     * Imperial. Every other value, including a missing one, becomes Metric, so
     * preferredDistanceUnits never yields null there.
     */
    enum class DistanceUnits {
        Metric,
        Imperial
    }

    /**
     * **PRIVATE:**
     * Data returned by the [analyticsFlow] when a subscriber is attached.
     *
     * @property status loading status.
     * @property data fetched analytics data.
     * @property period of the analytics.
     * @property from the time of earliest data point.
     * @property to the time of latest data point.
     */
    data class AnalyticsResponse(
        val data: String,
        val period: AnalyticsPeriod,
        val from: Long,
        val to: Long,
        val status: AnalyticsResponseStatus
    )

    /**
     * **PRIVATE:**
     * Loading status of fetching analytics. Users of the SDK should always check for success.
     * In all other cases their should not be any data returned.
     *
     * @property LOADING loading started but has not yet completed.
     * @property SUCCESS data successfully loaded.
     * @property NETWORK_ERROR connectivity issues.
     * @property INTERNAL_ERROR unexpected error (this should not happen in production).
     * @property UPGRADE_REQUIRED if the SDK logic has changed for fetching analytics making this
     * version of the SDK incompatible with the API.
     */
    enum class AnalyticsResponseStatus {
        /**
         * Only SUCCESS carries usable data. Callers should treat data as empty for every other
         * status, LOADING included.
         */
        LOADING,
        SUCCESS,
        NETWORK_ERROR,
        INTERNAL_ERROR,
        UPGRADE_REQUIRED
    }

    /**
     * **PRIVATE:**
     * Determines period scale for given custom period.
     * @param from Start timestamp in milliseconds since epoch.
     * @param to End timestamp in milliseconds since epoch.
     * @return Calculated period scale.
     */
    fun getCustomPeriodDurationScale(from: Long, to: Long): AnalyticsPeriodScale
}
