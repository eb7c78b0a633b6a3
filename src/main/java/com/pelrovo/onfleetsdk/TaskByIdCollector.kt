/*
 * Sends each emitted task, null included, as JSON in a per-id event; id 7 gives activeTaskById:7.
 */
package com.pelrovo.onfleetsdk

import com.telrinex.sdk.dataModels.Task

import kotlinx.coroutines.flow.FlowCollector

internal class TaskByIdCollector(private val module: RNTelrinexSDKModule, private val id: String) : FlowCollector<Task?> {

    override suspend fun emit(value: Task?) {
        module.sendEvent("activeTaskById:$id", module.toJSON(value))
    }

}
