package com.pelrovo.onfleetsdk

import com.telrinex.sdk.dataModels.CompletedTasksResponse

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.FlowCollector

internal class CompletedTasksCollector(private val module: RNTelrinexSDKModule, private val scope: CoroutineScope) : FlowCollector<CompletedTasksResponse> {

    override suspend fun emit(value: CompletedTasksResponse) {
        module.sendEvent("completedTasks", module.toJSONArray(value.tasks))
        // Cancels its own scope after the first emission, so each collection sends only one
        // completedTasks event.
        scope.cancel()
    }

}
