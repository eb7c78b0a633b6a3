package com.pelrovo.onfleetsdk

import com.telrinex.sdk.dataModels.CompletedTasksResponse
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each emission sends a "completedTasks" event and then replaces the module's stored
 * completed-task list.
 */
class CompletedTasksCollector(private val module: RNTelrinexSDKModule): FlowCollector<CompletedTasksResponse> {
  override suspend fun emit(value: CompletedTasksResponse) {
    module.sendEvent("completedTasks", module.toJSONArray(module.currentCompletedTasks))
    module.currentCompletedTasks = value.tasks
  }
}
