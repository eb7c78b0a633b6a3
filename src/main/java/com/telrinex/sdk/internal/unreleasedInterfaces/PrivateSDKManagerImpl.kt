/*
 * Implements PrivateSDKManager by handing each call to an injected repository, tracker, monitor or
 * config object, and most getters read the current organization again on every access instead of
 * caching it. Analytics reach callers through analyticsFlow, which pairs the stored analytics with
 * the signed-in user and clears and refetches when that user changes. setAnalyticsPeriod changes
 * the range and then refetches. Attachment uploads are looked up in WorkManager by one shared tag.
 * Each subscribe and unsubscribe pair forwards to the same owner, so unsubscribing needs the same
 * listener object that was subscribed.
 */
package com.telrinex.sdk.internal.unreleasedInterfaces

import android.content.Context
import android.location.Location
import androidx.lifecycle.LiveData
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.common.util.concurrent.ListenableFuture
import com.telrinex.internal.AnalyticsRepository
import com.telrinex.internal.LocationTracking
import com.telrinex.internal.LocationTrackingFacade
import com.telrinex.internal.OrganizationRepository
import com.telrinex.internal.SdkSettings
import com.telrinex.internal.SessionRepository
import com.telrinex.internal.WebSocketManager
import com.telrinex.internal.ConversationsRepository
import com.telrinex.internal.ConnectivityMonitor
import com.telrinex.sdk.internal.TelrinexLogger
import com.telrinex.sdk.internal.api.APIConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import okhttp3.OkHttpClient
import org.koin.core.annotation.Single
import java.util.concurrent.ExecutionException

@Single //DI annotation (needed for koin to instantiate this for us)
internal class PrivateSDKManagerImpl (
    private val context: Context,
    private val apiConfig: APIConfig,
    private val connectivityProvider: ConnectivityMonitor,
    private val locationTracking: LocationTracking,
    private val sdkSharedPreferences: SdkSettings,
    private val organizationRepository: OrganizationRepository,
    private val locationTrackingRepository: LocationTrackingFacade,
    private val analyticsRepository: AnalyticsRepository,
    private val sessionRepository: SessionRepository,
    private val conversationsRepository: ConversationsRepository,
    private val webSocketManager: WebSocketManager
) : PrivateSDKManager {

    /**
     * Holds the last user id for which analytics were cleared and refetched. Because the field
     * lives on the single instance, every collector of analyticsFlow shares it, and it is reset to
     * null when a collection ends.
     */
    private var currentUserId: String? = null

    override val analyticsFlow: Flow<PrivateSDKManager.AnalyticsResponse>
        get() {
            // Each access builds a new flow, and combine emits whenever either source emits, so a
            // login change runs the check below even when analytics stay the same. A null user id
            // (signed out) leaves currentUserId unchanged, so signing back in as the same user
            // does not clear the cache.
            return combine(
                analyticsRepository.observeAnalytics(),
                sessionRepository.authInfoFlow().map { it?.userId }
            ) { analytics, userId ->
                if (userId != null && userId != currentUserId) {
                    // Recorded before clearing, so later emissions for the same user skip the
                    // refetch. For example, user A then B clears and fetches once for each user,
                    // while A then A does so only once.
                    currentUserId = userId

                    // clear cached analytics, in case driver logged in to different account.
                    analyticsRepository.clearCache()
                    analyticsRepository.fetchAnalytics()
                }
                analytics
            }.onCompletion {
                // Forgetting the user when a collection completes or is cancelled makes the next
                // collection clear and fetch again, even for the same user.
                currentUserId = null
            }
        }

    override suspend fun getChatContacts() : List<ChatContact> {
        return conversationsRepository.fetchChatContacts()
    }

    override fun getCustomPeriodDurationScale(from: Long, to: Long): AnalyticsPeriodScale {
        val day: Long = 86400000
        // number of started days in the range
        val days: Long = (to - from + day - 1) / day
        // Started days are counted by ceiling division, so ranges up to 31 days give Day and
        // longer ones give Week. For example, 31 days plus 1 ms counts as 32 days and gives Week.
        // A range where to is before from counts zero or fewer days and gives Day.
        return when {
            days <= 7 -> {
                AnalyticsPeriodScale.Day
            }
            days <= 31 -> {
                AnalyticsPeriodScale.Day
            }
            else -> {
                AnalyticsPeriodScale.Week
            }
        }
    }

    override suspend fun twilioToken(): String {
        // The !! turns a null token into a NullPointerException instead of returning a value.
        return conversationsRepository.fetchTwilioToken()!!
    }

    override val isZendriveEnabled: Boolean
        get() = organizationRepository.currentOrganization.isFeatureEnabled("zendrive")

    override val zendriveKey: String?
        get() {
            val orgInfo = organizationRepository.currentOrganization
            // takeIf yields null when the key is absent, so a missing key returns null. A present
            // value is cast to String, and a non-string value throws ClassCastException.
            return orgInfo.driverAppConfig.takeIf { "zendriveSDKKey" in it }?.get("zendriveSDKKey") as String?
        }

    override val isPendoSDKEnabled: Boolean
        get() = sdkSharedPreferences.isPendosEnabled

    override val isChatEnabled: Boolean
        get() = organizationRepository.currentOrganization.isFeatureEnabled("chat")

    override val isExtendedAnalyticsEnabled: Boolean
        get() = organizationRepository.currentOrganization.let {
            // Either feature flag alone enables extended analytics.
            return it.isFeatureEnabled("analytics-period-2") || it.isFeatureEnabled(
                "analytics-unlimited"
            )
        }

    /**
     * For example, 30 days gives 2,592,000,000 ms; the Long literal keeps the product in Long
     * arithmetic.
     */
    override val maximumAnalyticsDataRange: Long
        // The organization gives the range in days; callers get milliseconds.
        get() = organizationRepository.currentOrganization.getAnalyticsMaxDuration() * 86_400_000L

    override val scanditKey: String?
        get() {
            val orgInfo = organizationRepository.currentOrganization
            return orgInfo.driverAppConfig.takeIf { "scanditSDKKey:ANDROID" in it }?.get("scanditSDKKey:ANDROID") as String?
        }

    /**
     * Falls back to a fixed address when the organization has none, so this never returns null.
     */
    override val driverSupportEmail: String
        get() = organizationRepository.currentOrganization.driverSupportEmail ?: "support@vendor.example"

    override fun processWebSocketMessage(message: String) {
        webSocketManager.handleTextMessage(message)
    }

    override val lastKnownLocation: Location?
        get() = locationTracking.getLastKnownLocation()

    override val latestLoginPhoneNumber: String?
        get() = sessionRepository.getSessionKey()

    override val preferredDistanceUnits: PrivateSDKManager.DistanceUnits?
        get() {
            val orgInfo = organizationRepository.currentOrganization
            val preferredRawVal = orgInfo.getOrgConfigPropertyDynamic("preferredUnitType")
            // Only a case-insensitive match of Imperial gives Imperial; every other value gives
            // Metric, so this getter never returns null.
            return if (preferredRawVal.equals("Imperial", ignoreCase = true)) {
                PrivateSDKManager.DistanceUnits.Imperial
            } else {
                PrivateSDKManager.DistanceUnits.Metric
            }
        }

    override val locationTrackingModel: LocationTrackingModel
        get() = locationTrackingRepository.locationModel!!

    /**
     * Check if network upload of a file has been scheduled.
     * @param filePath path to file to be uploaded
     * @return true if upload has been scheduled otherwise false
     */
    override fun isUploadScheduled(filePath: String): Boolean {
        // A path that was never recorded reads as false.
        return context.getSharedPreferences("IS_SCHEDULED", Context.MODE_PRIVATE).getBoolean(filePath, false)
    }

    override fun subscribeForCompleteTaskReminder(listener: PrivateSDKManager.CompleteTaskReminderListener) {
        locationTracking.addCompleteTaskReminderListener(listener)
    }

    override fun unsubscribeFromCompleteTaskReminder(listener: PrivateSDKManager.CompleteTaskReminderListener) {
        locationTracking.removeCompleteTaskReminderListener(listener)
    }

    override val okHttpClient: OkHttpClient
        get() = apiConfig.okHttpClient!!

    override val pendingAttachmentUploads: LiveData<MutableList<WorkInfo>>
        get() = WorkManager.getInstance(context).getWorkInfosByTagLiveData("WORKMANAGER_TAG")

    override fun hasPendingAttachments(): Boolean {
        var success = false
        val workInfosFuture = WorkManager.getInstance(context).getWorkInfosByTag("WORKMANAGER_TAG")
        try {
            // get() blocks the calling thread until WorkManager answers.
            val workInfos = workInfosFuture.get()
            for (workInfo in workInfos) {
                val state = workInfo.state
                // Only running or enqueued work counts as pending; blocked, succeeded, failed and
                // cancelled work does not.
                if (state == WorkInfo.State.RUNNING || state == WorkInfo.State.ENQUEUED) {
                    success = true
                    break
                }
            }
        } catch (e: ExecutionException) {
            // A failed or interrupted lookup is logged and reported as no pending attachments.
            TelrinexLogger.getInstance().e(TAG, e)
        } catch (e: InterruptedException) {
            TelrinexLogger.getInstance().e(TAG, e)
        }
        return success
    }

    override fun subscribeForNetworkStateUpdates(connectivityStateListener: ConnectivityStateListener) {
        connectivityProvider.addListener(connectivityStateListener)
    }

    override fun unsubscribeFromNetworkStateUpdates(connectivityStateListener: ConnectivityStateListener) {
        connectivityProvider.removeListener(connectivityStateListener)
    }

    override val pendingAttachmentUploadsFuture: ListenableFuture<MutableList<WorkInfo>>
        get() = WorkManager.getInstance(context).getWorkInfosByTag("WORKMANAGER_TAG")

    override suspend fun setAnalyticsPeriod(period: AnalyticsPeriod, from: Long, to: Long) {
        analyticsRepository.updatePeriod(
            period = period,
            from = from,
            to = to
        )
        // The fetch starts only after updatePeriod returns, so it runs with the new period, from
        // and to.
        analyticsRepository.fetchAnalytics()
    }

    companion object {
        private const val TAG = "SDK:PrivateSDKManagerImpl"
    }
}
