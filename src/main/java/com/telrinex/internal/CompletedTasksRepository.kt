/*
 * Keeps a Room cache of a worker's completed tasks filled from the paged worker API, and exposes
 * the cache as flows. fetchCompletedTasks pulls pages under a one-minute throttle, writes them to
 * the DAO and sets statusFlow. observeCompletedTasks pairs the cached rows with that status. The
 * two timestamps are shared state: markRequestTime lets the next fetch through, a success holds
 * off repeat fetches for a minute, and clearCache resets both.
 */
package com.telrinex.internal

import com.haroldadmin.cnradapter.NetworkResponse
import com.telrinex.sdk.dataModels.CompletedTasksResponse
import com.telrinex.sdk.dataModels.CompletedTasksResponseStatus
import com.telrinex.sdk.internal.TelrinexLogger
import com.telrinex.sdk.internal.api.API
import com.telrinex.sdk.internal.models.InternalToPublicMappers
import com.telrinex.sdk.internal.models.data.CTaskInt
import com.telrinex.sdk.internal.repository.TelrinexRoomDatabase
import com.telrinex.sdk.internal.repository.completedTasks.cache.CompletedTaskEntity
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import org.koin.core.annotation.Single

@Single
internal class CompletedTasksRepository(
    private val api: API,
    private val db: TelrinexRoomDatabase,
    private val sdkSharedPreferences: SdkSettings,
    private val internalToPublicMappers: InternalToPublicMappers,
    private val coroutinesDispatcherIO: CoroutineDispatcher
) {
    /**
     * Zero means no request has been marked; set by markRequestTime and zeroed by clearCache.
     */
    private var lastRequestTime: Long = 0
    /**
     * Time of the last page that came back as Success; zero means none yet, which always lets a
     * fetch through.
     */
    private var lastSuccessTime: Long = 0
    /**
     * Starts as LOADING and holds the outcome of the latest page request.
     */
    private val statusFlow: MutableStateFlow<CompletedTasksResponseStatus> = MutableStateFlow(CompletedTasksResponseStatus.LOADING)

    private fun resetTimestamps() {
        lastSuccessTime = 0
        lastRequestTime = 0
    }

    /**
     * Lets the next fetchCompletedTasks within one minute run even if a fetch just succeeded.
     */
    fun markRequestTime() {
        lastRequestTime = System.currentTimeMillis()
    }

    /**
     * Fetches the completed tasks of a worker page by page and stores them in the cache
     *
     * @param workerId Worker ID
     * @param from Start timestamp in milliseconds
     */
    suspend fun fetchCompletedTasks(workerId: String, from: Long) = withContext(coroutinesDispatcherIO) {
        // Example: a success at t=0 and no marked request make a call at t=30s return at once,
        // while a call at t=61s fetches.
        val oneMinMs = 60_000
        // Fetch only if a request was marked within the last minute, nothing was fetched yet,
        // or the last successful fetch is more than a minute old
        if (!((lastRequestTime + oneMinMs > System.currentTimeMillis()) || lastSuccessTime == 0L || System.currentTimeMillis() > lastSuccessTime + oneMinMs)) return@withContext

        // Written to the DAO in one insert after the loop, including pages received before a
        // failing page.
        val cTaskInts = mutableListOf<CTaskInt>()
        // Zero stands for the first page and is sent as a null cursor; after each Success it holds
        // the body's lastTaskTime, and a null value ends the loop.
        var lastTaskTime: Long? = 0
        var requestCycles = 0
        do {
            statusFlow.update { CompletedTasksResponseStatus.LOADING }
            val response = api.workerServices.getCompletedTasks(workerId, from, if (lastTaskTime == 0L) null else lastTaskTime, sdkSharedPreferences.completedTasksTimestamp, 768)
            when (response) {
                is NetworkResponse.Success -> {
                    lastSuccessTime = System.currentTimeMillis()
                    // Each later page goes in front of the earlier ones, so the last page fetched
                    // ends up first.
                    cTaskInts.addAll(0, response.body.tasks)
                    lastTaskTime = response.body.lastTaskTime
                    requestCycles++
                    statusFlow.update { CompletedTasksResponseStatus.SUCCESS }
                }

                is NetworkResponse.ServerError -> {
                    TelrinexLogger.getInstance()
                        .e("SDK:CompletedTasksRepository", "ServerError error: ${response.body} ${response.error}")
                    statusFlow.update { CompletedTasksResponseStatus.INTERNAL_ERROR }
                    break
                }

                is NetworkResponse.NetworkError -> {
                    TelrinexLogger.getInstance()
                        .d("SDK:CompletedTasksRepository", "NetworkError error: ${response.error}")

                    statusFlow.update { CompletedTasksResponseStatus.NETWORK_ERROR }
                    break
                }

                is NetworkResponse.UnknownError -> {
                    TelrinexLogger.getInstance()
                        .e("SDK:CompletedTasksRepository", "UnknownError error: ${response.error}")

                    statusFlow.update { CompletedTasksResponseStatus.INTERNAL_ERROR }
                    break
                }
            }
        } while (lastTaskTime != null)
        // Only a run whose last page succeeded leaves this null; an error break keeps it non-null
        // and the stored timestamp unchanged. Example: three pages set it to now minus 180000 ms.
        if (lastTaskTime == null) {
            sdkSharedPreferences.completedTasksTimestamp = System.currentTimeMillis() - (requestCycles * 60_000)
        }

        // With an empty workerId the fetched tasks are not cached.
        if (workerId.isNotEmpty()) {

            db.getCompletedTaskDao().insertData(
                cTaskInts.map {
                    CompletedTaskEntity(
                        taskId = it.id,
                        completionTime = it.completionDetails.time,
                        completedTask = it
                    )
                }
            )

        }
    }

    /**
     * Emits once both the DAO flow and statusFlow have a value, then again whenever either
     * changes, mapping rows on the IO dispatcher.
     */
    fun observeCompletedTasks(from: Long): Flow<CompletedTasksResponse> =
        db.getCompletedTaskDao().getCompletedTasksFlow(from)
            .combine(statusFlow) { entities, status ->
                CompletedTasksResponse(entities.map { internalToPublicMappers.cTaskIntToCompletedTask(it.completedTask) }, status)
            }
            .flowOn(Dispatchers.IO)

    /**
     * Yields the first matching row, or null when the DAO returns none.
     */
    fun observeCompletedTask(taskId: String): Flow<CompletedTaskEntity?> =
        db.getCompletedTaskDao().getCompletedTask(taskId)
            .map { list -> if (list.isEmpty()) null else list.first() }

    /**
     * Zeroed timestamps mean the next fetch is not throttled; the Room rows and statusFlow are
     * left unchanged.
     */
    fun clearCache() {
        resetTimestamps()
        sdkSharedPreferences.clearSettings()
    }
}
