/*
 * Loads the requested data through the module and sends it as JSON in an event named after the
 * type.
 */
package com.pelrovo.onfleetsdk

internal class AddListenerAction(private val type: String?, private val module: RNTelrinexSDKModule) {

    suspend operator fun invoke() {
        // Unknown or null types send nothing; activeTaskId sends null without a driver.
        when (type) {
            "driver" -> module.sendEvent("driver", module.toJSON(module.loadDriver()))
            "tasks" -> module.sendEvent("tasks", module.toJSONArray(module.loadTasks()))
            "organization" -> module.sendEvent("organization", module.toJSON(module.loadOrganization()))
            "activeTaskId" -> module.sendEvent("activeTaskId", module.loadDriver()?.activeTaskId)
        }
    }

}
