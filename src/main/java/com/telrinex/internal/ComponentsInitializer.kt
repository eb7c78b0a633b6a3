/*
 * Sets up and tears down the SDK's core components: the location, FCM, driver status, interval
 * fetching and WebSocket parts, plus the repositories and Room database. initialize runs on the IO
 * dispatcher and uses componentInitializerCache to track whether a run is in progress or has
 * finished. A successful run ends in SUCCESS; a failing run calls destroy and ends in
 * NETWORK_ERROR or INTERNAL_ERROR. Construction starts a repeating state log and watches the
 * session's auth flow, so an auth value of null from sessionRepository also calls destroy.
 */
package com.telrinex.internal

import android.content.Context
import com.telrinex.sdk.internal.TelrinexLogger
import com.telrinex.sdk.internal.repository.TelrinexRoomDatabase
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.annotation.Single

/**
 * Class is used to initialize core components.
 */
@Single
internal class ComponentsInitializer(
    private val context: Context,
    private val coroutinesDispatcherIO: CoroutineDispatcher,
    private val coroutineAppScope: CoroutineScope,
    private val webSocketManager: WebSocketManager,
    private val driverStatusManager: StatusDataReporter,
    private val batteryStatusManager: BatteryStatusManager,
    private val fcmManager: FcmManager,
    private val locationTracking: LocationTracking,
    private val db: TelrinexRoomDatabase,
    private val intervalDataFetcher: IntervalDataFetcher,
    private val componentInitializerCache: ComponentInitializerCache,
    private val sessionRepository: SessionRepository,
    private val analyticsRepository: AnalyticsRepository,
    private val completedTasksRepository: CompletedTasksRepository,
    private val tasksRepository: TasksRepository,
    private val driverRepository: DriverRepository,
    private val organizationRepository: OrganizationRepository,
    private val coreDataRepository: CoreDataRepository,
) {
    /**
     * Created on first use by schedulePeriodicLog and reused if it already exists.
     */
    private var scheduler: ScheduledExecutorService? = null
    private var scheduledTask: Future<*>? = null

    /**
     * Runs once when the singleton is built, so logging and the auth watcher start before any
     * initialize call.
     */
    init {
        schedulePeriodicLog()
        coroutineAppScope.launch {
            // The collector stays active for the lifetime of coroutineAppScope and calls destroy
            // on every null emission, not only the first.
            sessionRepository.authInfoFlow().collect {
                if (it == null) {
                    TelrinexLogger.getInstance().d(TAG, "Active account is null")
                    destroy()
                }
            }
        }
    }

    private fun schedulePeriodicLog() {
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor()
        }
        // The initial delay is 0, so the first log is written at once; each later log comes 2
        // minutes after the previous one ends.
        scheduledTask = scheduler?.scheduleWithFixedDelay({
            logComponentState()
        }, 0, 2, TimeUnit.MINUTES)
    }

    private fun logComponentState() {
        val logger = TelrinexLogger.getInstance()
        // Each component appears through its own toString, joined with no separators.
        logger.d(
            TAG,
            "" + webSocketManager +
                    intervalDataFetcher +
                    coreDataRepository +
                    locationTracking +
                    driverStatusManager +
                    batteryStatusManager,
        )
    }

    /**
     * Destroy sdk components, db and core sdk. All cached data are deleted too
     */
    suspend fun destroy(switchAccount: Boolean = false) {
        TelrinexLogger.getInstance().d(TAG, "destroySuspend")
        try {
            // deleteRecursively reports partial failure by returning false rather than throwing,
            // so that case is not logged here.
            context.cacheDir.deleteRecursively()
        } catch (e: Exception) {
            TelrinexLogger.getInstance().e(TAG, "Cache deletion failed")
        } catch (e: AssertionError) {
            TelrinexLogger.getInstance().e(TAG, "Cache deletion failed")
        }
        // The components that produce data are stopped first; the in-memory repositories are
        // cleared next, and the database last.
        fcmManager.destroy()
        webSocketManager.destroy()
        driverStatusManager.destroy()
        locationTracking.destroy()
        intervalDataFetcher.destroy()
        analyticsRepository.clearCache()
        completedTasksRepository.clearCache()
        tasksRepository.clearTasks()
        driverRepository.clearDriver()
        organizationRepository.clearOrganization()
        coreDataRepository.destroy()
        // switchAccount is only passed on here; destroy itself does nothing different with it.
        componentInitializerCache.destroySuspend(switchAccount)
        db.clearAllDatabases()
        TelrinexLogger.getInstance().d(TAG, "Components destroyed")
    }

    /**
     * Initializes core components. If initialization fails, all components are destroyed again.
     */
    suspend fun initialize(switchAccount: Boolean = false): InitResult = withContext(coroutinesDispatcherIO) {
        // Example: with switchAccount = true, a run proceeds even if already authenticated; with
        // false and isAuthenticated true, it returns ALREADY_INITIALIZED.
        if (switchAccount || !componentInitializerCache.isAuthenticated) {
            if (!componentInitializerCache.isInitializing()) {
                TelrinexLogger.getInstance().d(TAG, "initializeSuspend")
                // This flag marks a run in progress, so an overlapping call gets ALREADY_RUNNING.
                // markInitialized() clears it only on success.
                componentInitializerCache.markInitializing()
                try {
                    // Components start in this fixed order; the WebSocket comes last, after
                    // location, FCM, status observation and interval fetching.
                    locationTracking.initialize()
                    fcmManager.initialize()
                    driverStatusManager.observeDriverUpdates()
                    intervalDataFetcher.initialize()
                    webSocketManager.initialize()
                    componentInitializerCache.markInitialized()
                    TelrinexLogger.getInstance().d(TAG, "Components initialized")
                    return@withContext InitResult.SUCCESS
                } catch (ex: IOException) {
                    TelrinexLogger.getInstance().e(TAG,
                        "Core is not initialized because of: (${ex::class.java.simpleName})" +
                                " message: ${ex.message}")
                    // Tears down whatever components had started before the failure.
                    destroy()
                    return@withContext InitResult.NETWORK_ERROR
                } catch (ex: Exception) {
                    TelrinexLogger.getInstance().e(TAG,
                        "Core is not initialized because of: (${ex::class.java.simpleName})" +
                                " message: ${ex.message}")
                    destroy()
                    return@withContext InitResult.INTERNAL_ERROR
                }
            } else {
                TelrinexLogger.getInstance()
                    .e(TAG, "initializing - initializeSuspend shouldn't be called multiple times")
                return@withContext InitResult.ALREADY_RUNNING
            }
        } else {
            TelrinexLogger.getInstance()
                .e(TAG, "already initialized - initializeSuspend shouldn't be called multiple times")
            return@withContext InitResult.ALREADY_INITIALIZED
        }
    }

    /**
     * Tells the caller how an initialize call ended; only SUCCESS means components were started by
     * that call.
     */
    enum class InitResult {
        SUCCESS,
        NETWORK_ERROR,
        INTERNAL_ERROR,
        ALREADY_INITIALIZED,
        ALREADY_RUNNING,
    }

    companion object {
        private const val TAG = "SDK:ComponentsInitializer"
    }
}
