/*
 * Collects one id's task flow, sending each update as an event; suspends until collection ends.
 */
package com.pelrovo.onfleetsdk

import com.telrinex.sdk.managers.TasksManager

internal class GetTaskByIdAction(private val id: String, private val module: RNTelrinexSDKModule) {

    suspend operator fun invoke() {
        TasksManager.instance.getTaskByIdFlow(id).collect(TaskByIdCollector(module, id))
    }

}
