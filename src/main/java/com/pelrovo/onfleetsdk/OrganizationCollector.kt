/*
 * Sends each emitted organization to the module as an "organization" event converted to JSON.
 */
package com.pelrovo.onfleetsdk

import com.telrinex.sdk.dataModels.Organization

import kotlinx.coroutines.flow.FlowCollector

internal class OrganizationCollector(private val module: RNTelrinexSDKModule) : FlowCollector<Organization> {

    override suspend fun emit(value: Organization) {
        module.sendEvent("organization", module.toJSON(value))
    }

}
