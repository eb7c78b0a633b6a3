/*
 * Logs in with the given phone number and password, first clearing the module's data when a driver
 * is already present.
 */
package com.pelrovo.onfleetsdk

import com.telrinex.sdk.dataModels.Driver
import com.telrinex.sdk.managers.SessionManager

internal class LoginAction(private val driver: Driver?, private val module: RNTelrinexSDKModule, private val phoneNumber: String, private val password: String) {

    suspend operator fun invoke() {
        if (driver != null) module.cleanupData()
        SessionManager.instance.login(phoneNumber, password)
    }

}
