/*
 * Collects login status events into a LoginStatusCollector, which settles the promise and cancels
 * the passed scope when login ends.
 */
package com.pelrovo.onfleetsdk

import com.facebook.react.bridge.Promise
import com.telrinex.sdk.managers.SessionManager

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.cancellable

internal class LoginEventsAction(private val module: RNTelrinexSDKModule,
                                 private val promise: Promise,
                                 private val password: Ref.ObjectRef<String>,
                                 private val phoneNumber: String,
                                 private val nextPassword: String?) {

    suspend operator fun invoke(scope: CoroutineScope) {
        // cancellable() checks cancellation before each emission, so once the collector cancels
        // the scope running this call, later statuses are dropped.
        SessionManager.instance.loginEventsFlow().cancellable().collect(LoginStatusCollector(module, promise, password, scope, phoneNumber, nextPassword))
    }

}
