/*
 * Implements the SDK session API: login with optional SMS verification, logout, session resume,
 * switching the active account, and read-only views of accounts and the organization. Stored auth
 * data comes from SessionRepository and OrganizationRepository and is mapped to public models
 * through InternalToPublicMappers, both as snapshots and as wrapping flows. Outcomes of login, SMS
 * verification, new-password and provisioning events are not returned but pushed into one shared
 * LoginStatus flow. Successful authentication leads to fetching remote config and then
 * ComponentsInitializer.initialize, unless the cache already reports authenticated. The SMS path
 * registers a broadcast receiver that calls back into onCodeReceived or onTimeout, and both of
 * these unregister it.
 */
package com.telrinex.internal

import android.content.Context
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.telrinex.sdk.dataModels.Account
import com.telrinex.sdk.dataModels.LoginStatus
import com.telrinex.sdk.dataModels.LogoutResponse
import com.telrinex.sdk.dataModels.Organization
import com.telrinex.sdk.dataModels.ResetPasswordResponse
import com.telrinex.sdk.dataModels.RespondToInvitationResponse
import com.telrinex.sdk.dataModels.ResumeResponse
import com.telrinex.sdk.dataModels.SetActiveAccountResponse
import com.telrinex.sdk.internal.TelrinexLogger
import com.telrinex.sdk.internal.api.requestObjects.Credentials
import com.telrinex.sdk.internal.models.InternalToPublicMappers
import com.telrinex.sdk.internal.models.data.AuthInfoInt
import com.telrinex.sdk.internal.models.data.OrganizationInt
import com.telrinex.sdk.managers.SessionManager
import com.telrinex.internal.ComponentsInitializer.InitResult
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.annotation.Single

/**
 * Koin provides a single instance, so phoneNumber, loginStatusFlow and smsReceiver are shared by
 * every caller of the session API.
 */
@Single
internal class SessionManagerImpl(
    private val context: Context,
    private val componentsInitializer: ComponentsInitializer,
    private val componentInitializerCache: ComponentInitializerCache,
    private val sessionRepository: SessionRepository,
    private val organizationRepository: OrganizationRepository,
    private val driverRepository: DriverRepository,
    private val coroutinesDispatcherIO: CoroutineDispatcher,
    private val coroutineAppScope: CoroutineScope,
    private val internalToPublicMappers: InternalToPublicMappers
) : SessionManager, VerificationSmsListener {
    companion object {
        private const val TAG = "SDK:SessionManagerImpl"
    }

    /**
     * Holds the normalized number from the last login call; a second login before the SMS arrives
     * changes which number onCodeReceived verifies against.
     */
    var phoneNumber = ""

    /**
     * Collects the repository's provisioning flow for the lifetime of coroutineAppScope and passes
     * each value to onProvisioningReceived.
     */
    init {
        coroutineAppScope.launch {
            sessionRepository.observeProvisioning().collect {
                onProvisioningReceived(it)
            }
        }
    }

    /**
     * There is no replay and one extra buffer slot with DROP_OLDEST, so emit never suspends;
     * statuses emitted while nobody collects are lost, and a collector that falls more than one
     * value behind misses the older one.
     */
    private val loginStatusFlow = MutableSharedFlow<LoginStatus>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /**
     * Read-only view returned by loginEventsFlow, so callers can observe but not emit.
     */
    private val loginEvents: SharedFlow<LoginStatus> = loginStatusFlow

    /**
     * Cold wrapper: each collect subscribes to the underlying auth-info flow anew and maps every
     * value, and the activeAccountFlow getter builds a fresh wrapper on each access.
     */
    private inner class ActiveAccountFlow(private val flow: Flow<AuthInfoInt?>) : Flow<Account?> {
        override suspend fun collect(collector: FlowCollector<Account?>) {
            flow.collect(ActiveAccountMappingCollector(collector))
        }
    }

    private inner class ActiveAccountMappingCollector(private val collector: FlowCollector<Account?>) :
        FlowCollector<AuthInfoInt?> {
        /**
         * A null auth info passes through as null, which is how collectors learn there is no
         * active account.
         */
        override suspend fun emit(value: AuthInfoInt?) {
            collector.emit(value?.let { internalToPublicMappers.authInfoIntToAccount(it) })
        }
    }

    private inner class AccountsFlow(private val flow: Flow<List<AuthInfoInt>>) : Flow<List<Account>> {
        override suspend fun collect(collector: FlowCollector<List<Account>>) {
            flow.collect(AccountsMappingCollector(collector))
        }
    }

    private inner class AccountsMappingCollector(private val collector: FlowCollector<List<Account>>) :
        FlowCollector<List<AuthInfoInt>> {
        /**
         * The whole list is mapped on every emission; an empty stored list arrives as an empty
         * account list.
         */
        override suspend fun emit(value: List<AuthInfoInt>) {
            collector.emit(value.map { internalToPublicMappers.authInfoIntToAccount(it) })
        }
    }

    private inner class OrganizationFlow(private val flow: Flow<OrganizationInt>) : Flow<Organization> {
        override suspend fun collect(collector: FlowCollector<Organization>) {
            flow.collect(OrganizationMappingCollector(collector))
        }
    }

    private inner class OrganizationMappingCollector(private val collector: FlowCollector<Organization>) :
        FlowCollector<OrganizationInt> {
        /**
         * The mapper's result is forced with !!, so a null from it throws NullPointerException
         * inside the collecting coroutine.
         */
        override suspend fun emit(value: OrganizationInt) {
            collector.emit(internalToPublicMappers.organizationIntToOrganization(value)!!)
        }
    }

    /**
     * Throws NullPointerException when no auth info is stored; activeAccountFlow reports that same
     * case as null instead.
     */
    override val activeAccount: Account get() {
        return sessionRepository.getAuthInfo()!!.let { internalToPublicMappers.authInfoIntToAccount(it) }
    }

    override val activeAccountFlow: Flow<Account?> get() {
        return ActiveAccountFlow(sessionRepository.authInfoFlow())
    }

    override val accounts: List<Account> get() {
        return sessionRepository.getAuthInfoList().map { internalToPublicMappers.authInfoIntToAccount(it) }
    }

    override val accountsFlow: Flow<List<Account>> get() {
        return AccountsFlow(sessionRepository.authInfoListFlow())
    }

    override val organization: Organization get() {
        return internalToPublicMappers.organizationIntToOrganization(organizationRepository.currentOrganization)!!
    }

    /**
     * filterNotNull skips emissions while no organization is stored, so collectors receive nothing
     * until one exists.
     */
    override val organizationFlow: Flow<Organization> get() =
        OrganizationFlow(organizationRepository.organizationFlow.filterNotNull())


    /**
     * The normalized number is kept in phoneNumber because onCodeReceived later verifies the SMS
     * code against it; "555 123-4567" becomes "5551234567".
     */
    override suspend fun login(phone: String, password: String) {
        // The whole login, including remote config and component initialization, runs on the IO
        // dispatcher, and its outcome reaches callers only through loginStatusFlow.
        withContext(coroutinesDispatcherIO) {
            // Strip whitespace and dashes from the phone number
            phoneNumber = phone.replace("[\\s-]+".toRegex(), "")

            when (val status = sessionRepository.login(phoneNumber, password)) {
                LoginStatus.SUCCESS -> {
                    // An already authenticated cache skips initialization entirely; otherwise
                    // remote config must be fetched first, and a failed fetch ends the attempt
                    // with NETWORK_ERROR.
                    if (componentInitializerCache.isAuthenticated) {
                        loginStatusFlow.emit(LoginStatus.SUCCESS)
                        return@withContext
                    } else if (!sessionRepository.fetchRemoteConfig()) {
                        loginStatusFlow.emit(LoginStatus.NETWORK_ERROR)
                        return@withContext
                    }

                    when (componentsInitializer.initialize()) {
                        InitResult.SUCCESS -> {
                            loginStatusFlow.emit(LoginStatus.SUCCESS)
                        }

                        InitResult.NETWORK_ERROR -> {
                            loginStatusFlow.emit(LoginStatus.NETWORK_ERROR)
                        }

                        // Every other initializer result, including ALREADY_INITIALIZED and
                        // ALREADY_RUNNING, is reported to login listeners as INTERNAL_ERROR.
                        InitResult.INTERNAL_ERROR,
                        InitResult.ALREADY_INITIALIZED,
                        InitResult.ALREADY_RUNNING -> {
                            loginStatusFlow.emit(LoginStatus.INTERNAL_ERROR)
                        }
                    }

                }

                // The status is emitted before the retriever starts so listeners know an SMS is
                // expected; the code itself later arrives through onCodeReceived.
                LoginStatus.WAIT_SMS_VERIFICATION -> {
                    loginStatusFlow.emit(status)
                    startSmsRetriever()
                }

                else -> loginStatusFlow.emit(status)
            }
        }
    }

    override fun loginEventsFlow(): Flow<LoginStatus> {
        return loginEvents
    }

    override suspend fun logout(): LogoutResponse {
        return try {
            // Logout is refused while on duty, checked only when the cache reports authenticated;
            // if the check throws, the exception is logged and logout proceeds anyway.
            if (componentInitializerCache.isAuthenticated && driverRepository.isOnDuty()) {
                LogoutResponse.ON_DUTY_ERROR
            } else {
                sessionRepository.logout()
            }
        } catch (e: Exception) {
            TelrinexLogger.getInstance().e(TAG, "Logout called when there is no session available: $e")

            sessionRepository.logout()
        }
    }

    override suspend fun resetPassword(phoneNumber: String): ResetPasswordResponse {
        return sessionRepository.resetPassword(Credentials(phone = phoneNumber))
    }

    override suspend fun respondToInvitation(account: Account, accept: Boolean): RespondToInvitationResponse {
        return sessionRepository.respondToInvitation(account, accept)
    }

    /**
     * Checks run cheapest first: no stored auth info gives UNAVAILABLE_ERROR, an authenticated
     * cache gives SUCCESS without any network call, and only then is remote config fetched and
     * initialization attempted.
     */
    override suspend fun resumeSession(): ResumeResponse {
        if (sessionRepository.getAuthInfo() == null) {
            return ResumeResponse.UNAVAILABLE_ERROR
        }

        if (componentInitializerCache.isAuthenticated) {
            return ResumeResponse.SUCCESS
        }

        if (!sessionRepository.fetchRemoteConfig()) {
            return ResumeResponse.NETWORK_ERROR
        }

        return when (componentsInitializer.initialize()) {
            InitResult.SUCCESS -> ResumeResponse.SUCCESS
            InitResult.NETWORK_ERROR -> ResumeResponse.NETWORK_ERROR
            InitResult.INTERNAL_ERROR -> ResumeResponse.INTERNAL_ERROR
            // ALREADY_INITIALIZED is reported as ALREADY_RUNNING here, whereas setActiveAccount
            // counts the same result as SUCCESS.
            InitResult.ALREADY_INITIALIZED -> ResumeResponse.ALREADY_RUNNING
            InitResult.ALREADY_RUNNING -> ResumeResponse.ALREADY_RUNNING
        }
    }

    /**
     * Switching runs destroy, store, initialize in that order, so the running components are torn
     * down before the chosen account's auth info is stored and initialize(true) then starts them
     * for it.
     */
    override suspend fun setActiveAccount(account: Account): SetActiveAccountResponse {
        return withContext(coroutinesDispatcherIO) {
            if (!account.isAccepted()) {
                return@withContext SetActiveAccountResponse.ACCOUNT_NOT_ACCEPTED_ERROR
            }

            // Without stored auth info for the account's organizationId nothing is torn down.
            val authInfo = sessionRepository.getAuthInfoList()
                .firstOrNull { it.organizationId == account.organizationId }
                ?: return@withContext SetActiveAccountResponse.INTERNAL_ERROR

            componentsInitializer.destroy(true)

            sessionRepository.storeAuthInfo(authInfo)

            when (componentsInitializer.initialize(true)) {
                InitResult.SUCCESS -> SetActiveAccountResponse.SUCCESS
                InitResult.NETWORK_ERROR -> SetActiveAccountResponse.NETWORK_ERROR
                InitResult.INTERNAL_ERROR -> SetActiveAccountResponse.INTERNAL_ERROR
                // An already initialized result counts as a successful switch.
                InitResult.ALREADY_INITIALIZED -> SetActiveAccountResponse.SUCCESS
                InitResult.ALREADY_RUNNING -> SetActiveAccountResponse.ALREADY_RUNNING
            }
        }
    }

    override suspend fun setNewPassword(password: String) {
        // Only the password carries user input here; the resulting status is emitted on
        // loginStatusFlow like the other login steps.
        val status = sessionRepository.setNewPassword(Credentials(phone = "", password = password))

        loginStatusFlow.emit(status)
    }

    override suspend fun verifySMSCode(code: String, phoneNumber: String) {
        // Normalized the same way as in login, so "+1 555-0100" becomes "+15550100" before it
        // reaches the repository.
        val formattedPhoneNumber = phoneNumber.replace("[\\s-]+".toRegex(), "")

        val status = sessionRepository.verifySmsCode(code, formattedPhoneNumber)

        loginStatusFlow.emit(status)
    }

    /**
     * The receiver is given this instance as its VerificationSmsListener, and onCodeReceived and
     * onTimeout are the overrides of that callback.
     */
    private val smsReceiver = VerificationSmsReceiver(this)

    /**
     * The start task's outcome is only logged, and the receiver is registered whether or not the
     * task succeeds; RECEIVER_NOT_EXPORTED keeps other apps from sending broadcasts to it.
     */
    private fun startSmsRetriever() {
        val client = SmsRetriever.getClient(context)
        val task = client.startSmsRetriever()

        task.addOnSuccessListener {
            TelrinexLogger.getInstance().d(TAG, "Sms retriever started")
        }

        task.addOnFailureListener(::logSmsRetrieverError)

        val intentFilter = IntentFilter()
        intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION)

        ContextCompat.registerReceiver(
            context,
            smsReceiver,
            intentFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }


    private fun logSmsRetrieverError(e: Exception) {
        TelrinexLogger.getInstance().e(TAG, e)
    }

    override suspend fun onCodeReceived(code: String) {
        TelrinexLogger.getInstance().d(TAG, "Sms retriever code received")
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is swallowed so that a second callback after the first one does not fail.
            context.unregisterReceiver(smsReceiver)
        } catch (e: IllegalArgumentException) {
            // Receiver is no longer registered
        }
        // RECEIVED_SMS_VERIFICATION is emitted before verification starts, and verifySMSCode then
        // emits the final status, so listeners see two events for one SMS.
        loginStatusFlow.emit(LoginStatus.RECEIVED_SMS_VERIFICATION)

        verifySMSCode(code, phoneNumber)
    }

    /**
     * A timeout only unregisters the receiver and emits no status, so listeners waiting on
     * WAIT_SMS_VERIFICATION receive no further event from this path.
     */
    override suspend fun onTimeout() {
        TelrinexLogger.getInstance().d(TAG, "Sms retriever timeout")
        try {
            context.unregisterReceiver(smsReceiver)
        } catch (e: IllegalArgumentException) {
            // Receiver is no longer registered
        }
    }

    /**
     * Only true produces a login event; false is logged as an error and nothing is emitted.
     */
    private suspend fun onProvisioningReceived(provisioning: Boolean) {
        if (provisioning) {
            loginStatusFlow.emit(LoginStatus.PROVISIONING_COMPLETED_LOG_IN)
        } else {
            TelrinexLogger.getInstance().e(
                TAG,
                "Provisioning received, but shouldn't have happened - maybe duplicated FCM message from server?"
            )
        }
    }
}
