/*
 * Sends every emitted driver, null included, to the module as a JSON "driver" event.
 */
package com.pelrovo.onfleetsdk

import com.telrinex.sdk.dataModels.Driver

import kotlinx.coroutines.flow.FlowCollector

internal class DriverCollector(private val module: RNTelrinexSDKModule) : FlowCollector<Driver?> {

    override suspend fun emit(value: Driver?) {
        module.sendEvent("driver", module.toJSON(value))
    }

}
