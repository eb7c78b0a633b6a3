/*
 * Wraps the repository's shared DriverInt flow so that collecting it yields public Driver values,
 * each emission converted by the manager's mapper as it arrives.
 */
package com.telrinex.internal

import com.telrinex.sdk.dataModels.Driver
import com.telrinex.sdk.internal.models.data.DriverInt
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharedFlow

// Maps the repository's internal driver flow to public driver models
internal class DriverFlow(
    private val flow: SharedFlow<DriverInt?>,
    private val driverManager: DriverManagerImpl
) : Flow<Driver?> {

    /**
     * Each collect call subscribes to the shared flow again, with a new adapter around the given
     * collector.
     */
    override suspend fun collect(collector: FlowCollector<Driver?>) {
        flow.collect(DriverFlowCollector(collector, driverManager))
    }

    class DriverFlowCollector(
        private val collector: FlowCollector<Driver?>,
        private val driverManager: DriverManagerImpl
    ) : FlowCollector<DriverInt?> {

        override suspend fun emit(value: DriverInt?) {
            collector.emit(driverManager.internalToPublicMappers.driverIntToDriver(value))
        }
    }
}
