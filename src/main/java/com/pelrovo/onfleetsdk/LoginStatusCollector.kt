package com.pelrovo.onfleetsdk

import com.facebook.react.bridge.Promise
import com.telrinex.sdk.dataModels.LoginStatus
import com.telrinex.sdk.managers.SessionManager

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.FlowCollector

/**
 * password is a shared ref, so changes made here are visible to every holder.
 */
internal class LoginStatusCollector(private val module: RNTelrinexSDKModule,
                                    private val promise: Promise,
                                    private val password: Ref.ObjectRef<String>,
                                    private val scope: CoroutineScope,
                                    private val phoneNumber: String,
                                    private val nextPassword: String?)
    : FlowCollector<LoginStatus> {

    override suspend fun emit(value: LoginStatus) {
        when (value) {
            LoginStatus.SUCCESS -> {
                module.observeData()
                promise.resolve(password.element)
                // Cancelling stops further login events, so the promise is not settled twice.
                scope.cancel()
            }
            LoginStatus.WAIT_PROVISIONING,
            LoginStatus.WAIT_ADMIN_VERIFICATION,
            LoginStatus.WAIT_SMS_VERIFICATION,
            LoginStatus.RECEIVED_SMS_VERIFICATION -> {
                // Ignore these - either waiting or will auto-resolve
            }
            LoginStatus.SET_NEW_PASSWORD -> {
                // forcing SDK to set a permanent password
                nextPassword?.let { newPassword ->
                    password.element = newPassword // update our copy of password so it can be returned to RN later
                    // The ref now holds the new password, so the later re-login and resolve use
                    // it.
                    SessionManager.instance.setNewPassword(password.element)
                } ?: run {
                    // Without a replacement password, login cannot continue, so it fails here.
                    promise.reject("LOGIN_FAILED", "Requested permanent password, but none was provided")
                    scope.cancel()
                }
            }
            LoginStatus.SET_NEW_PASSWORD_SUCCESS, LoginStatus.PROVISIONING_COMPLETED_LOG_IN -> {
                // fired when password successfully changed, need to log back in to kick off observing data
                SessionManager.instance.login(phoneNumber, password.element)
            }
            else -> {
                // Any other status is a failure; the status name goes into the message.
                promise.reject("LOGIN_FAILED", "Authentication Error: $value")
                scope.cancel()
            }
        }
    }

}
