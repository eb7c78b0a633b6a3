package com.pelrovo.onfleetsdk

import com.facebook.react.bridge.Promise
import com.telrinex.sdk.dataModels.CompletedTasksResponse

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each emission sends a "completedTasks" event with the new list and stores that list on the
 * module.
 */
internal class CompletedTasksCollector(private val module: RNTelrinexSDKModule, private val scope: CoroutineScope? = null, private val promise: Promise? = null) : FlowCollector<CompletedTasksResponse> {

    override suspend fun emit(value: CompletedTasksResponse) {
        module.sendEvent("completedTasks", module.toJSONArray(value.tasks))
        module.currentCompletedTasks = value.tasks
        // getCompletedTasks' promise settles once its event is sent.
        promise?.resolve(null)
        // With a scope (getCompletedTasks), cancels it after the first emission, so each collection
        // sends only one completedTasks event; without one (observeData), it keeps collecting.
        scope?.cancel()
    }

}
