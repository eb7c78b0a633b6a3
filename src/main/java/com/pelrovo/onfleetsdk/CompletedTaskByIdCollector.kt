/*
 * Sends a completed task, keyed by its id, to the module as an event, then cancels the given
 * scope.
 */
package com.pelrovo.onfleetsdk

import com.telrinex.sdk.dataModels.CompletedTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.FlowCollector

class CompletedTaskByIdCollector(private val module: RNTelrinexSDKModule, private val id: String, private val scope: CoroutineScope): FlowCollector<CompletedTask?> {

  override suspend fun emit(value: CompletedTask?) {
    module.sendEvent("completeTask:${id}", module.toJSON(value))
    // If collection runs in this scope, cancelling it ends collection after the first value.
    scope.cancel()
  }
}
