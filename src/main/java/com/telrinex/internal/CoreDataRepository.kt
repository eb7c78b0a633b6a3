/*
 * Loads the current organization, driver and tasks from their repositories at the same time, puts
 * the results back into those repositories, and saves a snapshot to the Room database. The
 * snapshot key is the organization id joined to the session key. If the server fetch throws and
 * auth info exists, the first load restores that snapshot instead. `fetchInProgress` turns away
 * overlapping calls, and `modelsFetched` limits the restore to once until `destroy` runs.
 */
package com.telrinex.internal

import com.telrinex.sdk.internal.TelrinexLogger
import com.telrinex.sdk.internal.repository.TelrinexRoomDatabase
import com.telrinex.sdk.internal.repository.core.cache.CoreEntity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.koin.core.annotation.Single

/**
 * This repository takes care of retrieving all core data for the current organization including the driver and its tasks.
 * If the fetch from server fails, then the database is called to try to retrieve the previously stored data.
 */

@Single
internal class CoreDataRepository(
    private val db: TelrinexRoomDatabase,
    private val driverRepository: DriverRepository,
    private val tasksRepository: TasksRepository,
    private val sessionRepository: SessionRepository,
    private val coroutineAppScope: CoroutineScope,
    private val organizationRepository: OrganizationRepository
) {
    /**
     * Set on entry to `fetchCoreData`; while true, another call returns at once without fetching
     * or waiting for this one.
     */
    private var fetchInProgress = false
    /**
     * Once true, a failed fetch no longer throws or reads the database; it falls through and
     * caches the state already in memory again.
     */
    private var modelsFetched = false
    /**
     * Latest snapshot write; each new store requests cancellation of the previous one first.
     */
    private var coreDataJob: Job? = null

    override fun toString() = "CoreDataRepository: " +
            "fetchInProgress = $fetchInProgress, " +
            "coreDataJob = ${coreDataJob?.isCancelled == false}, " +
            "modelsFetched = $modelsFetched\n"

    private fun storeCoreEntity(coreEntity: CoreEntity) {
        coreDataJob?.cancel()
        coreDataJob = coroutineAppScope.launch {
            try {
                db.getCoreDao().insertData(coreEntity)
            } catch (e: CancellationException) {
                // a newer store replaced this one
            }
        }
    }

    /**
     * Rethrows the server error when there is no auth info, or when no snapshot is stored on a
     * first load.
     */
    @Throws(Exception::class)
    internal suspend fun fetchCoreData() {
        if (fetchInProgress) {
            TelrinexLogger.getInstance().v(TAG, "Another fetch in progress, adding callback to 'awaiting callbacks' to execute once fetch is finished")
            return
        }
        fetchInProgress = true
        TelrinexLogger.getInstance().d(TAG, "Fetching models from server")

        try {
            // All three requests start before any is awaited, so they run concurrently on the app
            // scope.
            val organizationDeferred = coroutineAppScope.async {
                organizationRepository.fetchCurrentOrganization()
            }
            val driverDeferred = coroutineAppScope.async {
                driverRepository.fetchDriver()
            }

            val tasksDeferred = coroutineAppScope.async {
                tasksRepository.fetchTasks()
            }

            val organization = organizationDeferred.await()
            val driver = driverDeferred.await()
            val tasks = tasksDeferred.await()

            // Organization and driver are set before sorting because `sortTasks` reads
            // `driverRepository.driver.tasks`.
            organizationRepository.setCurrentOrganization(organization)
            driverRepository.setDriver(driver)

            tasksRepository.sortTasks(tasks, driverRepository.driver.tasks)
        } catch (e: Exception) {
            TelrinexLogger.getInstance().e(TAG, "Fetching models from server failed $e")
            // Reset here so the rethrow and early-return paths below leave no fetch marked as
            // running.
            fetchInProgress = false
            val activeAccount = sessionRepository.getAuthInfo()
            if (activeAccount == null) {
                throw e
            } else {
                // Only the first load restores from the database; the restored data is not written
                // back.
                if (!modelsFetched) {
                    // Fall back to the data previously stored in the database
                    val coreRows =
                        db.getCoreDao().getCoreData(activeAccount.organizationId + sessionRepository.getSessionKey())
                    if (coreRows.isEmpty()) {
                        throw e
                    } else {
                        modelsFetched = true
                        organizationRepository.setCurrentOrganization(coreRows[0].currentOrganization)
                        driverRepository.setDriver(coreRows[0].driver)
                        tasksRepository.loadAll(coreRows[0].tasks, coreRows[0].recipients, coreRows[0].destinations)
                        return
                    }
                }
            }
        }
        modelsFetched = true
        cacheCurrentState()
        fetchInProgress = false
    }

    private fun cacheCurrentState() {
        val activeAccount = sessionRepository.getAuthInfo()

        if (activeAccount != null) {
            // The snapshot always stores the driver with `onDuty` false, so a restored driver
            // starts off duty.
            val driverCopy = driverRepository.driver.copy(onDuty = false)

            val currentState = CoreEntity(
                organizationRepository.currentOrganization,
                tasksRepository.tasks,
                driverCopy,
                tasksRepository.recipients,
                tasksRepository.destinations,
                uid = activeAccount.organizationId + sessionRepository.getSessionKey()
            )

            storeCoreEntity(currentState)
        } else {
            TelrinexLogger.getInstance().e(TAG, "Active account shouldn't have null organization id")
        }
    }

    /**
     * Only `modelsFetched` is cleared, so the next failed fetch can restore from the database
     * again; a pending store keeps running.
     */
    internal suspend fun destroy() {
        TelrinexLogger.getInstance().d(TAG, "destroySuspend")
        modelsFetched = false
    }

    private companion object {
        private const val TAG = "SDK:CoreDataRepository"
    }
}
