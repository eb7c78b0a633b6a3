/*
 * Keeps analytics for one selected period in the Room cache and publishes them, together with a
 * load status, as a single flow. A caller sets the period and custom range with updatePeriod,
 * calls fetchAnalytics to hit the worker API, and collects observeAnalytics. fetchAnalytics writes
 * each successful response body into the cache and moves status through LOADING to a result state
 * in handleResponse. observeAnalytics re-emits whenever any period's cached rows or the status
 * change. The period, range and per-period fetch times are plain mutable fields shared by all of
 * these methods.
 */
package com.telrinex.internal

import com.google.gson.JsonObject
import com.haroldadmin.cnradapter.NetworkResponse
import com.telrinex.sdk.internal.TelrinexLogger
import com.telrinex.sdk.internal.api.API
import com.telrinex.sdk.internal.api.responseObjects.APIError
import com.telrinex.sdk.internal.repository.TelrinexRoomDatabase
import com.telrinex.sdk.internal.repository.analytics.cache.AnalyticsEntity
import com.telrinex.sdk.internal.unreleasedInterfaces.AnalyticsPeriod
import com.telrinex.sdk.internal.unreleasedInterfaces.AnalyticsPeriodScale
import com.telrinex.sdk.internal.unreleasedInterfaces.PrivateSDKManager
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flowOn
import org.koin.core.annotation.Single

@Single
internal class AnalyticsRepository(
    private val api: API,
    private val database: TelrinexRoomDatabase
) {

    /**
     * Read by observeAnalytics at emission time, so changing it through updatePeriod yields a new
     * response only after the cache or status next emits.
     */
    private var period: AnalyticsPeriod = AnalyticsPeriod.Today
    private var rangeFrom: Long = 0L
    private var rangeTo: Long = 0L

    /**
     * Maps a period name to the time its last network request began; Custom is never recorded
     * here, so it is never treated as fresh.
     */
    private val fetchTimes = hashMapOf<String, Long>()
    private val status =
        MutableStateFlow(PrivateSDKManager.AnalyticsResponseStatus.LOADING)

    /**
     * The seven-flow combine uses the array overload, so values arrive untyped and indices follow
     * argument order: 0 to 5 are the periods from Today to Custom and 6 is the status.
     */
    @Suppress("UNCHECKED_CAST")
    fun observeAnalytics(): Flow<PrivateSDKManager.AnalyticsResponse> = combine(
        database.getAnalyticsDao()
            .getAnalyticsFlow(AnalyticsPeriod.Today.name),
        database.getAnalyticsDao()
            .getAnalyticsFlow(AnalyticsPeriod.Yesterday.name),
        database.getAnalyticsDao()
            .getAnalyticsFlow(AnalyticsPeriod.Week.name),
        database.getAnalyticsDao()
            .getAnalyticsFlow(AnalyticsPeriod.Month.name),
        database.getAnalyticsDao()
            .getAnalyticsFlow(AnalyticsPeriod.Year.name),
        database.getAnalyticsDao()
            .getAnalyticsFlow(AnalyticsPeriod.Custom.name),
        status
    ) {
        // pick the cached entries of the currently selected period
        val data =
            when (period) {
                AnalyticsPeriod.Today -> it[0] as List<AnalyticsEntity>
                AnalyticsPeriod.Yesterday -> it[1] as List<AnalyticsEntity>
                AnalyticsPeriod.Week -> it[2] as List<AnalyticsEntity>
                AnalyticsPeriod.Month -> it[3] as List<AnalyticsEntity>
                AnalyticsPeriod.Year -> it[4] as List<AnalyticsEntity>
                AnalyticsPeriod.Custom -> it[5] as List<AnalyticsEntity>
            }

        // An empty cache for the period gives an empty data string and zero bounds rather than
        // null.
        PrivateSDKManager.AnalyticsResponse(
            data = data.firstOrNull()?.data ?: "",
            period = period,
            from = data.firstOrNull()?.from ?: 0,
            to = data.firstOrNull()?.to ?: 0,
            status = it[6] as PrivateSDKManager.AnalyticsResponseStatus
        )
    }
        .distinctUntilChanged()
        .flowOn(Dispatchers.IO)

    suspend fun fetchAnalytics() {
        val lastFetch = fetchTimes[period.name]
        // cached results stay valid for five minutes
        val needUpdate = if (lastFetch == null) true
        else System.currentTimeMillis() > lastFetch + 300_000

        // A fresh non-custom period skips the network and writes its first cached row back to the
        // dao unchanged; if nothing is cached, nothing is written.
        if (period.name != AnalyticsPeriod.Custom.name && !needUpdate) {
            database.getAnalyticsDao().getAnalyticsFlow(period.name).firstOrNull()?.firstOrNull()
                ?.let { database.getAnalyticsDao().insertData(it) }
            return
        }

        if (period.name == AnalyticsPeriod.Custom.name) {
            status.value = PrivateSDKManager.AnalyticsResponseStatus.LOADING

            val workerMetrics = api.workerServices.getCustomAnalytics(
                period = "custom",
                periodDuration = scaleFor(rangeFrom, rangeTo).name.lowercase(Locale.getDefault()),
                startTimestamp = rangeFrom,
                endTimestamp = rangeTo
            )

            handleResponse(workerMetrics, period, rangeFrom, rangeTo)
            return
        }

        // Stamped before the request, so a failed call still counts as a fetch for the next five
        // minutes.
        fetchTimes[period.name] = System.currentTimeMillis()

        // Today and Yesterday are sent as "custom" with explicit local-time bounds; Week, Month
        // and Year send only their lowercase name with null timestamps.
        val (forPeriod: String, from: Long?, to: Long?) = when (period) {
            AnalyticsPeriod.Today -> {
                // Truncates now to local midnight, so at 14:30 the range runs from 00:00 today up
                // to the current millisecond.
                val from = Calendar.getInstance().also {
                    it.set(Calendar.HOUR_OF_DAY, 0)
                    it.set(Calendar.MINUTE, 0)
                    it.set(Calendar.SECOND, 0)
                    it.set(Calendar.MILLISECOND, 0)
                }.timeInMillis
                val to = System.currentTimeMillis()
                Triple("custom", from, to)
            }
            AnalyticsPeriod.Yesterday -> {
                val calendar = Calendar.getInstance()
                calendar.set(Calendar.HOUR_OF_DAY, 0)
                calendar.set(Calendar.MINUTE, 0)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                val toMillis = calendar.timeInMillis

                // The end is today's midnight and the start is the midnight before it, so the
                // range covers exactly the previous calendar day.
                calendar.add(Calendar.DAY_OF_YEAR, -1)
                Triple("custom", calendar.timeInMillis, toMillis)
            }
            else -> Triple(period.name.lowercase(Locale.getDefault()), null, null)
        }

        status.value = PrivateSDKManager.AnalyticsResponseStatus.LOADING

        val workerMetrics = api.workerServices.getAnalytics(
            period = forPeriod,
            startTimestamp = from,
            endTimestamp = to
        )

        handleResponse(workerMetrics, period, rangeFrom, rangeTo)
    }

    fun updatePeriod(period: AnalyticsPeriod, from: Long, to: Long) {
        this.period = period
        this.rangeFrom = from
        this.rangeTo = to
    }

    private fun scaleFor(from: Long, to: Long): AnalyticsPeriodScale {
        // calculate days in period
        val dayMillis = 86_400_000L
        // Rounds partial days up: a range of one day plus 1 ms gives (86_400_001 + 86_399_999) /
        // 86_400_000 = 2, and exactly one day gives 1.
        val days = (to - from + dayMillis - 1) / dayMillis
        return when {
            days <= 7 -> AnalyticsPeriodScale.Day
            days <= 31 -> AnalyticsPeriodScale.Day
            else -> AnalyticsPeriodScale.Week
        }
    }

    /**
     * The from and to passed here are what is stored on the cached row, not necessarily the bounds
     * that were requested.
     */
    private suspend fun handleResponse(
        workerMetrics: NetworkResponse<JsonObject, APIError>,
        period: AnalyticsPeriod,
        from: Long,
        to: Long
    ) {
        when (workerMetrics) {
            is NetworkResponse.Success -> {
                // Stores the whole JSON body as a string under the period name; the cache flow for
                // that period then emits and observeAnalytics picks it up.
                database.getAnalyticsDao().insertData(
                    AnalyticsEntity(
                        period.name,
                        from = from,
                        to = to,
                        workerMetrics.body.toString()
                    )
                )
                status.value = PrivateSDKManager.AnalyticsResponseStatus.SUCCESS
            }
            is NetworkResponse.ServerError -> {
                TelrinexLogger.getInstance().e("SDK:AnalyticsRepository", "ServerError error: ${workerMetrics.body} ${workerMetrics.error}")

                // A body error code of 2212 maps to UPGRADE_REQUIRED; any other server error,
                // including one with a null body, maps to INTERNAL_ERROR.
                if (workerMetrics.body?.message?.error == 2212) {
                    status.value =
                        PrivateSDKManager.AnalyticsResponseStatus.UPGRADE_REQUIRED
                } else {
                    status.value =
                        PrivateSDKManager.AnalyticsResponseStatus.INTERNAL_ERROR
                }
            }
            is NetworkResponse.NetworkError -> {
                TelrinexLogger.getInstance().d("SDK:AnalyticsRepository", "NetworkError error: ${workerMetrics.error}")
                status.value =
                    PrivateSDKManager.AnalyticsResponseStatus.NETWORK_ERROR
            }
            is NetworkResponse.UnknownError -> {
                TelrinexLogger.getInstance().e("SDK:AnalyticsRepository", "UnknownError error: ${workerMetrics.error}")
                status.value =
                    PrivateSDKManager.AnalyticsResponseStatus.INTERNAL_ERROR
            }
        }
    }

    /**
     * Only the fetch timestamps are cleared and the cached rows stay, so the next fetchAnalytics
     * for any period goes to the network.
     */
    fun clearCache() {
        fetchTimes.clear()
    }
}
