/*
 * Sends each emitted task list to the module as a tasks event; a null list becomes an empty array.
 */
package com.pelrovo.onfleetsdk

import com.telrinex.sdk.dataModels.Task
import kotlinx.coroutines.flow.FlowCollector

class TasksCollector(private val module: RNTelrinexSDKModule): FlowCollector<List<Task>?> {

  override suspend fun emit(value: List<Task>?) {
    module.sendEvent("tasks",module.toJSONArray(value.orEmpty()))
  }
}
