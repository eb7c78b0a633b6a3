/*
 * Refreshes completed tasks, then reports one task id's completion through
 * CompletedTaskByIdCollector.
 */
package com.pelrovo.onfleetsdk

import com.telrinex.sdk.managers.TasksManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.cancellable

internal suspend fun CoroutineScope.subscribeToCompletedTaskById(module: RNTelrinexSDKModule, id: String) {
  TasksManager.instance.refreshCompletedTasks()
  // cancellable() checks for cancellation on each emission, so the collector's scope.cancel() can
  // end collection.
  TasksManager.instance.getCompletedTaskFlow(id)
    .cancellable().collect(CompletedTaskByIdCollector(module, id, this))
}
