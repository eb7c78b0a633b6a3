/*
 * Manages a worker's session against the backend. It covers logging in with a per-phone
 * provisioning key and provisioning that key when the server rejects the signature, as well as SMS
 * verification, token refresh, password set and reset, invitation responses, remote config and
 * logout. Persistent state lives in SessionCache and SdkSettings; this class runs each API call on
 * the injected dispatcher, maps every NetworkResponse variant to a status enum and writes results
 * back to the cache. Login records the phone and a pending flag first, because a v1 provisioning
 * finishes later: a key pair pushed through storeProvisioningData reaches observeProvisioning,
 * which saves it under that phone.
 */
package com.telrinex.internal

import android.content.Context
import android.os.Build
import android.util.Pair
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import com.google.android.play.core.integrity.IntegrityTokenResponse
import com.google.firebase.messaging.FirebaseMessaging
import com.haroldadmin.cnradapter.NetworkResponse
import com.telrinex.sdk.dataModels.Account
import com.telrinex.sdk.dataModels.AccountStatus
import com.telrinex.sdk.dataModels.LoginStatus
import com.telrinex.sdk.dataModels.LogoutResponse
import com.telrinex.sdk.dataModels.ResetPasswordResponse
import com.telrinex.sdk.dataModels.RespondToInvitationResponse
import com.telrinex.sdk.internal.TelrinexLogger
import com.telrinex.sdk.internal.TelrinexSDKConfig
import com.telrinex.sdk.internal.api.API
import com.telrinex.sdk.internal.api.requestObjects.AccountInvitationBody
import com.telrinex.sdk.internal.api.requestObjects.Credentials
import com.telrinex.sdk.internal.api.requestObjects.LoginBody
import com.telrinex.sdk.internal.api.requestObjects.ProvisioningBody
import com.telrinex.sdk.internal.api.requestObjects.ProvisioningBodyV2
import com.telrinex.sdk.internal.api.requestObjects.RefreshToken
import com.telrinex.sdk.internal.api.requestObjects.VerifySMSCodeBody
import com.telrinex.sdk.internal.api.responseObjects.APIError
import com.telrinex.sdk.internal.models.data.AuthInfoInt
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.koin.core.annotation.Single

@Single
internal class SessionRepository(
    private val context: Context,
    private val dispatcher: CoroutineDispatcher,
    private val api: API,
    private val sharedPreferences: SdkSettings,
    private val config: TelrinexSDKConfig,
    private val sessionCache: SessionCache
) {

    /**
     * Set by login and cleared by the first provisioning pair observed; while false, any pair
     * reaching observeProvisioning is logged and rejected instead of being stored.
     */
    private var loginInProgress = false
    /**
     * Phone of the most recent login call; observeProvisioning and provisionV2 save the received
     * key under this value rather than under a parameter.
     */
    private var phone: String = ""

    init {
        // Restores the persisted session into the cache at construction, so the accessors below
        // can return stored accounts before any network call.
        sessionCache.loadSession()
    }

    /**
     * Non-suspend accessors delegating to the session cache.
     */
    fun getAuthInfoList(): List<AuthInfoInt> = sessionCache.copyAccounts()
    fun getAuthInfo(): AuthInfoInt? = sessionCache.currentActiveAccount()
    /**
     * Returns the cache's last-login value, which login sets to the phone it was called with.
     */
    fun getSessionKey(): String = sessionCache.lastLogin()

    /**
     * Both flows come straight from the cache, so every update made by login, refresh or
     * invitation handling reaches their collectors.
     */
    fun authInfoFlow(): SharedFlow<AuthInfoInt?> = sessionCache.activeAccountFlow
    fun authInfoListFlow(): SharedFlow<List<AuthInfoInt>> = sessionCache.accountsFlow

    /**
     * Maps each key pair emitted by the cache to a Boolean: true after the pair was saved as the
     * provisioning key for the pending login's phone, false when no login is pending. The mapping
     * runs only per collected pair, so this flow must be collected for pushed v1 keys to be stored
     * at all.
     */
    fun observeProvisioning(): Flow<Boolean> {
        return sessionCache.pairFlow.map { res: Pair<String, String> ->
            if(loginInProgress) {
                // Cleared before saving, so a second pair for the same login, such as a repeated
                // push, takes the false branch.
                loginInProgress = false
                // first is the private key and second the issue time, parsed here as a Long.
                sessionCache.saveProvisioningKey(phone, res.first, res.second.toLong())
                // Records the wall-clock time in milliseconds of the latest successful
                // provisioning, as provisionV2 also does.
                sharedPreferences.setLatestProvisioningTime(System.currentTimeMillis())
                true
            } else {
                TelrinexLogger.getInstance().e(TAG, "Provisioning received, but shouldn't have happened - maybe duplicated FCM message from server?")
                false
            }
        }
    }

    fun invalidateSession() {
        TelrinexLogger.getInstance().d(TAG, "Invalidating session")
        // runBlocking holds the calling thread until clearSession completes, so the cache is
        // already empty when this returns; logout calls it from inside its dispatcher context.
        runBlocking { sessionCache.clearSession() }
    }

    /**
     * Provisioning backed by Play Integrity: fetch a server nonce for the phone, request an
     * integrity token bound to that nonce, then post the credentials with the token. Success
     * returns the private key directly, so no push message is involved. Each failing stage ends in
     * INTERNAL_ERROR or NETWORK_ERROR, and login falls back to v1 only on INTERNAL_ERROR.
     */
    private suspend fun provisionV2(phone: String, password: String) : LoginStatus {
        TelrinexLogger.getInstance().d(TAG, "provisioning v2 $phone")
        return withContext(dispatcher) {

            // The when yields the nonce only on success; every error branch returns from
            // withContext at once, so the later steps never run without a nonce.
            val nonce =  when(val response = api.workerServices.getProvisioningNonce(phone)) {
                is NetworkResponse.Success -> {
                    response.body.nonce
                }
                is NetworkResponse.ServerError -> {
                    TelrinexLogger.getInstance().e(TAG, "Unknown error ${response.body} ${response.error}")
                    return@withContext LoginStatus.INTERNAL_ERROR
                }
                is NetworkResponse.NetworkError -> {
                    TelrinexLogger.getInstance().d(TAG, "Network error ${response.error.message}")
                    return@withContext LoginStatus.NETWORK_ERROR
                }
                is NetworkResponse.UnknownError -> {
                    TelrinexLogger.getInstance().e(TAG, "Unknown error ${response.error.message}")
                    return@withContext LoginStatus.INTERNAL_ERROR
                }
            }
            // Any exception from creating the manager or awaiting the token task becomes
            // INTERNAL_ERROR, which makes login try v1 next.
            val integrityToken : IntegrityTokenResponse = try {
                val integrityManager = IntegrityManagerFactory.create(context)
                integrityManager.requestIntegrityToken(
                    IntegrityTokenRequest.builder()
                        .setCloudProjectNumber(809507394810)
                        .setNonce(nonce)
                        .build())
                    .await()
            } catch (e: Exception) {
                TelrinexLogger.getInstance().e(TAG, "Provision requestIntegrityToken error $e, if your app is in play store and you haven't allowed App Integrity, please allow it in your Play Console https://developer.android.com/google/play/integrity/setup#apps-on-google-play")
                return@withContext LoginStatus.INTERNAL_ERROR
            }

            // Platform and version are fixed strings, with version "2" setting this body apart
            // from the v1 request; the device id comes from settings.
            return@withContext when(val response = api.workerServices.provisioningV2Suspend(ProvisioningBodyV2(
                applicationId = config.sdkApplicationId,
                deviceDescription =  Build.MODEL,
                deviceId = sharedPreferences.getDeviceId(),
                phone = phone,
                password = password,
                platform = "ANDROID",
                version = "2",
                integrityToken = integrityToken.token()))) {
                is NetworkResponse.Success -> {
                    // Saved under the phone field set by login, not the phone parameter; the two
                    // are equal when login is the caller.
                    sessionCache.saveProvisioningKey(this@SessionRepository.phone, response.body.privateKey, response.body.issuedAt)
                    sharedPreferences.setLatestProvisioningTime(System.currentTimeMillis())
                    LoginStatus.PROVISIONING_COMPLETED_LOG_IN
                }
                is NetworkResponse.ServerError -> {
                    TelrinexLogger.getInstance().e(TAG, "Unknown error ${response.body} ${response.error}")
                    LoginStatus.INTERNAL_ERROR
                }
                is NetworkResponse.NetworkError -> {
                    TelrinexLogger.getInstance().d(TAG, "Network error ${response.error.message}")
                    LoginStatus.NETWORK_ERROR
                }
                is NetworkResponse.UnknownError -> {
                    TelrinexLogger.getInstance().e(TAG, "Unknown error ${response.error.message}")
                    LoginStatus.INTERNAL_ERROR
                }
            }
        }
    }

    /**
     * Push-based provisioning: obtain the FCM registration token, send it with the credentials,
     * and turn the numeric result into a waiting status. On result 3 the key is not in the
     * response; it arrives later through storeProvisioningData and observeProvisioning.
     */
    private suspend fun provisionV1(phone: String, password: String) : LoginStatus {
        TelrinexLogger.getInstance().d(TAG, "provisioning v1 $phone")
        return withContext(dispatcher) {
            val start = System.currentTimeMillis()
            // suspendCoroutine turns the Firebase task into a suspending value, resuming with the
            // token or with null on any failure.
            val token: String? = suspendCoroutine { cont ->
                var resumed = false
                FirebaseMessaging.getInstance().token
                    .addOnFailureListener { ex ->
                        TelrinexLogger.getInstance().e(TAG, "Critical error in retrieving FCM token $ex")
                        if (!resumed) {
                            resumed = true
                            cont.resume(null)
                        }
                    }
                    .addOnCompleteListener { task ->
                        if (!task.isSuccessful) {
                            TelrinexLogger.getInstance().e(TAG, "Critical error in retrieving FCM token ${task.exception}")
                            if (!resumed) {
                                resumed = true
                                cont.resume(null)
                            }
                            return@addOnCompleteListener
                        }
                        if (!resumed) {
                            resumed = true
                            cont.resume(task.result)
                        }
                    }
            }
            // Without a registration token the request is not sent, and INTERNAL_ERROR becomes
            // login's final status since v1 is the last fallback.
            if (token == null) {
                return@withContext LoginStatus.INTERNAL_ERROR
            }
            TelrinexLogger.getInstance().d(TAG,"Time taken for token retrieval: ${System.currentTimeMillis() - start} ms")
            return@withContext when(val response = api.workerServices.provisioningSuspend(ProvisioningBody(
                applicationId = config.sdkApplicationId,
                deviceDescription = Build.MODEL,
                phone = phone,
                password = password,
                platform = "ANDROID",
                registrationToken = token,
                version = "1",
                deviceId = sharedPreferences.getDeviceId()
            ))) {
                is NetworkResponse.Success -> {
                    // Result 1 waits for an SMS code, to be sent through verifySmsCode; 2 waits
                    // for an admin; 3 waits for the pushed key. Any other value is INTERNAL_ERROR,
                    // for example result 4.
                    when (response.body.result) {
                        1 -> {
                            TelrinexLogger.getInstance().d(
                                TAG,
                                "Need to verify device ownership. The device will be texted a code"
                            )
                            LoginStatus.WAIT_SMS_VERIFICATION
                        }

                        2 -> {
                            TelrinexLogger.getInstance().d(
                                TAG,
                                "Need admin verification. The admin has been emailed. The user should keep the app running."
                            )
                            LoginStatus.WAIT_ADMIN_VERIFICATION
                        }

                        3 -> {
                            TelrinexLogger.getInstance().d(
                                TAG,
                                "Private key was issued to the user + application pair"
                            )
                            LoginStatus.WAIT_PROVISIONING
                        }

                        else -> {
                            TelrinexLogger.getInstance()
                                .e(TAG, "Unknown error ${response.body}")
                            LoginStatus.INTERNAL_ERROR
                        }
                    }
                }

                is NetworkResponse.ServerError -> {
                    TelrinexLogger.getInstance()
                        .e(TAG, "Unknown error ${response.body} ${response.error}")
                    LoginStatus.INTERNAL_ERROR
                }

                is NetworkResponse.NetworkError -> {
                    TelrinexLogger.getInstance()
                        .d(TAG, "Network error ${response.error.message}")
                    LoginStatus.NETWORK_ERROR
                }

                is NetworkResponse.UnknownError -> {
                    TelrinexLogger.getInstance()
                        .e(TAG, "Unknown error ${response.error.message}")
                    LoginStatus.INTERNAL_ERROR
                }
            }
        }
    }

    /**
     * Follow-up to WAIT_SMS_VERIFICATION that submits the texted code for the phone and
     * application. Unlike provisionV1 it has no branch for result 1, so a 1 here becomes
     * INTERNAL_ERROR.
     */
    suspend fun verifySmsCode(
        code : String,
        phone: String
    ): LoginStatus {
        TelrinexLogger.getInstance().d(TAG, "verifySMSCodeSuspend $phone")
        return withContext(dispatcher) {
            when (val response = api.workerServices.verifySMSCodeSuspend(
                VerifySMSCodeBody(
                    phone = phone,
                    applicationId = config.sdkApplicationId,
                    code = code
                )
            )) {
                is NetworkResponse.Success -> {
                    when (response.body.result) {
                        3 -> {
                            TelrinexLogger.getInstance().d(TAG, "Private key was issued to the user + application pair")
                            LoginStatus.WAIT_PROVISIONING
                        }
                        2 -> {
                            TelrinexLogger.getInstance().d(TAG, "Need admin verification. The admin has been emailed. The user should keep the app running.")
                            LoginStatus.WAIT_ADMIN_VERIFICATION
                        }
                        else -> {
                            TelrinexLogger.getInstance().e(TAG, "Unknown error ${response.body}")
                            LoginStatus.INTERNAL_ERROR
                        }
                    }
                }
                is NetworkResponse.ServerError -> {
                    // Only a server error whose body is an APIError with error id 1402 counts as a
                    // wrong code; any other id or body type falls through to INTERNAL_ERROR.
                    if ((response.body as? APIError)?.message?.error == 1402) {
                        LoginStatus.INCORRECT_SMS_CODE
                    } else {
                        TelrinexLogger.getInstance().e(TAG, "Unknown error ${response.body} ${response.error}")
                        LoginStatus.INTERNAL_ERROR
                    }
                }
                is NetworkResponse.NetworkError -> {
                    TelrinexLogger.getInstance().d(TAG, "Network error ${response.error.message}")
                    LoginStatus.NETWORK_ERROR
                }
                is NetworkResponse.UnknownError -> {
                    TelrinexLogger.getInstance().e(TAG, "Unknown error ${response.error.message}")
                    LoginStatus.INTERNAL_ERROR
                }
            }
        }
    }

    /**
     * The pair is only emitted here; it is stored only when observeProvisioning is being collected
     * and a login is pending.
     */
    fun storeProvisioningData(message : Pair<String, String>) {
        sessionCache.emitPair(message)
    }

    /**
     * Logs out on the server first and clears the local session only on success, so a failed call
     * leaves cached accounts and tokens in place.
     */
    suspend fun logout(): LogoutResponse {
        return withContext(dispatcher) {
            TelrinexLogger.getInstance().d(TAG, "Logout")
            when (val response = api.workerServices.logout()) {
                is NetworkResponse.Success -> {
                    invalidateSession()
                    LogoutResponse.SUCCESS
                }
                is NetworkResponse.ServerError -> {
                    TelrinexLogger.getInstance().e(TAG, "Unable to logout: ${response.body} ${response.error}")
                    LogoutResponse.INTERNAL_ERROR
                }
                is NetworkResponse.NetworkError -> {
                    TelrinexLogger.getInstance().d(TAG, "Unable to logout: ${response.error}")
                    LogoutResponse.NETWORK_ERROR
                }
                is NetworkResponse.UnknownError -> {
                    TelrinexLogger.getInstance().e(TAG, "Unable to logout: ${response.error}")
                    LogoutResponse.INTERNAL_ERROR
                }
            }
        }
    }

    /**
     * Makes the given account the active one in the cache; login uses it to choose an account from
     * the fetched list.
     */
    fun storeAuthInfo(authInfoInt: AuthInfoInt) {
        sessionCache.setActiveAccount(authInfoInt)
    }

    /**
     * Needs an active account with a userId; if either is missing it returns NO_ORGANIZATION
     * before any request is made.
     */
    suspend fun setNewPassword(credentials: Credentials): LoginStatus {
        TelrinexLogger.getInstance().d(TAG, "Setting new password")
        return withContext(dispatcher) {
            val authInfo = getAuthInfo() ?: return@withContext LoginStatus.NO_ORGANIZATION
            val userId = authInfo.userId ?: return@withContext LoginStatus.NO_ORGANIZATION
            when(val response = api.workerServices.setWorkerPermanentPasswordSuspend(userId, credentials)) {
                is NetworkResponse.Success -> {
                    TelrinexLogger.getInstance().d(TAG, "New password set")
                    LoginStatus.SET_NEW_PASSWORD_SUCCESS
                }
                is NetworkResponse.ServerError -> {
                    TelrinexLogger.getInstance().e(TAG, "Unknown error ${response.body} ${response.error}")
                    LoginStatus.INTERNAL_ERROR
                }
                is NetworkResponse.NetworkError -> {
                    TelrinexLogger.getInstance().d(TAG, "Network error ${response.error.message}")
                    LoginStatus.NETWORK_ERROR
                }
                is NetworkResponse.UnknownError -> {
                    TelrinexLogger.getInstance().e(TAG, "Unknown error ${response.error.message}")
                    LoginStatus.INTERNAL_ERROR
                }
            }
        }
    }

    /**
     * Returns true only when the config was fetched and handed to settings; every error kind
     * collapses to false and nothing is stored.
     */
    suspend fun fetchRemoteConfig(): Boolean {
        return withContext(dispatcher) {
            TelrinexLogger.getInstance().d(TAG, "Fetching remote config")
            return@withContext when(val response = api.workerServices.getRemoteConfigSuspend()) {
                is NetworkResponse.Success -> {
                    TelrinexLogger.getInstance().d(TAG, "Remote config fetched")
                    sharedPreferences.applyRemoteConfig(response.body)
                    true
                }
                is NetworkResponse.ServerError -> {
                    TelrinexLogger.getInstance().e(TAG, "Server error ${response.body} ${response.error}")
                    false
                }
                is NetworkResponse.NetworkError -> {
                    TelrinexLogger.getInstance().d(TAG, "Network error ${response.error}")
                    false
                }
                is NetworkResponse.UnknownError -> {
                    TelrinexLogger.getInstance().e(TAG, "Unknown error ${response.error}")
                    false
                }
            }
        }
    }

    /**
     * Exchanges the account's refresh token for new tokens and writes the updated copy back to the
     * cache. A null account or null refresh token yields INVALID_TOKEN without a request. A
     * network error is rethrown, so callers must catch it, while other failures map to statuses.
     */
    suspend fun refreshSession(selectedAuthInfo: AuthInfoInt?): SdkStatus {
        TelrinexLogger.getInstance().d(TAG, "refreshing session")
        return withContext(dispatcher) {
            val token = selectedAuthInfo?.refreshToken ?: run {
                TelrinexLogger.getInstance().w(TAG, "Unable to refresh: AuthInfoInt is null")
                return@withContext SdkStatus.INVALID_TOKEN
            }

            when (val response = api.workerServices.refresh(RefreshToken(token))) {
                is NetworkResponse.Success -> {
                    TelrinexLogger.getInstance().d(TAG, "Session refreshed")
                    val newRefreshToken = response.body.refreshToken
                    sessionCache.updateAccount(
                        selectedAuthInfo.copy(
                            accessToken = response.body.accessToken,
                            refreshToken = if (newRefreshToken.isNullOrEmpty()) selectedAuthInfo.refreshToken else newRefreshToken
                        )
                    )
                    SdkStatus.SUCCESS
                }

                is NetworkResponse.ServerError -> {
                    TelrinexLogger.getInstance().d(
                        TAG,
                        "Unable to refresh existing session: ${response.body} ${response.error}"
                    )
                    // Error id 1106 maps to INVALID_TOKEN and 2214 to ORG_SUSPENDED; any other id,
                    // or a body that is not an APIError, gives INTERNAL_ERROR.
                    when ((response.body as? APIError)?.message?.error) {
                        1106 -> SdkStatus.INVALID_TOKEN
                        2214 -> SdkStatus.ORG_SUSPENDED
                        else -> {
                            TelrinexLogger.getInstance().e(
                                TAG,
                                "INTERNAL_ERROR: Unable to refresh existing session: ${response.body} ${response.error}"
                            )
                            SdkStatus.INTERNAL_ERROR
                        }
                    }
                }

                is NetworkResponse.NetworkError -> {
                    TelrinexLogger.getInstance().d(TAG, "Unable to refresh existing session: ${response.error}")
                    // Thrown instead of being returned as a status; it propagates out of
                    // withContext to whoever called refreshSession.
                    throw response.error
                }

                is NetworkResponse.UnknownError -> {
                    TelrinexLogger.getInstance().e(TAG, "Unable to refresh existing session: ${response.error}")
                    SdkStatus.INTERNAL_ERROR
                }
            }
        }
    }

    /**
     * Logs in with a request authenticated by the stored provisioning key for the phone. When the
     * server rejects it with error id 1109 or 1111, it provisions instead and returns that
     * provisioning status. On success it stores the accounts that are not DECLINED and picks the
     * active one.
     */
    suspend fun login(phone: String, password: String): LoginStatus {
        // Set before any request so that a provisioning pair arriving later is accepted by
        // observeProvisioning; a failed login leaves it set.
        loginInProgress = true
        this.phone = phone
        TelrinexLogger.getInstance().d(TAG, "loginSuspend $phone")

        return withContext(dispatcher) {
                // The timestamp and a fresh random UUID go into the body, which is passed with the
                // key to generateBasicAuthHeader, so every attempt produces a new header value.
                val timestamp = System.currentTimeMillis()
                val uuid = UUID.randomUUID().toString()
                val loginBody = LoginBody(
                    phone,
                    config.sdkApplicationId,
                    password,
                    timestamp,
                    "1",
                    uuid
                )
                // Looked up per phone, matching how provisioning saves the key under the login
                // phone.
                val key = sessionCache.getProvisioningKey(phone)
                TelrinexLogger.getInstance().d(TAG, "provisioning key used")

                return@withContext when (val response = api.workerServices.loginSuspend(
                    api.generateBasicAuthHeader(
                        key,
                        loginBody
                    ), loginBody
                )) {
                    is NetworkResponse.Success -> {
                        TelrinexLogger.getInstance().d(TAG, "Logged in successfully")

                        val authInfoRaw = response.body.authInfo
                        // filter out all accounts that have been declined by the user
                        val authInfo = authInfoRaw?.filter {
                            // valueOf throws IllegalArgumentException for a status string that
                            // matches no AccountStatus constant.
                            AccountStatus.valueOf(it.accountStatus) != AccountStatus.DECLINED
                        }

                        // keep the previously active account if its index is still valid
                        sessionCache.saveLastLogin(phone)
                        // Index of the previously active account. Example: with selectedIndex 1
                        // and three accounts, account 1 stays active; with selectedIndex 3 and two
                        // accounts, account 0 becomes active.
                        val i = sessionCache.selectedIndex
                        if (!authInfo.isNullOrEmpty()) {
                            if(i < authInfo.size) {
                                storeAuthInfo(authInfo[i])
                                sessionCache.setAccounts(authInfo)
                            } else if (authInfo.isNotEmpty()) {
                                storeAuthInfo(authInfo[0])
                                sessionCache.setAccounts(authInfo)
                            }
                        } else {
                            // A null or empty list clears the stored accounts; the active account
                            // is not changed on this path.
                            sessionCache.setAccounts(emptyList())
                        }

                        when {
                            // Order matters: the no-accounts check comes first, so a user with a
                            // temporary password but no accounts gets NO_ACCOUNTS.
                            authInfo.isNullOrEmpty() -> LoginStatus.NO_ACCOUNTS
                            response.body.canChangeTemporaryPassword -> LoginStatus.SET_NEW_PASSWORD
                            else -> LoginStatus.SUCCESS
                        }
                    }

                    is NetworkResponse.ServerError -> {
                        // A body that is not an APIError gives a null id and ends in the
                        // INTERNAL_ERROR branch below.
                        val errorId = (response.body as? APIError)?.message?.error
                        if (errorId == 1109 || errorId == 1111) {
                            // signature rejected: provision with v2 first, falling back to v1
                            TelrinexLogger.getInstance().d(
                                TAG,
                                "Invalid signature - provisioning will start ${response.body} ${response.error}"
                            )
                            
                            // v2 runs first with the same phone and password passed to login.
                            var status = provisionV2(phone, password)
                            // Any v2 status other than INTERNAL_ERROR is final, NETWORK_ERROR
                            // included; only INTERNAL_ERROR, such as an integrity token failure,
                            // falls back to v1.
                            if (status != LoginStatus.INTERNAL_ERROR) {
                                return@withContext status
                            }

                            // v1's status is returned as is, including its waiting statuses, which
                            // call for the SMS or push follow-up.
                            status = provisionV1(phone, password)
                            status
                        } else {
                            TelrinexLogger.getInstance()
                                .d(TAG, "Login error ${response.body} ${response.error}")
                            // Maps known server error ids to specific statuses; 1403 gives
                            // NO_ACCOUNTS, the same status the success path uses for an empty
                            // list.
                            when (errorId) {
                                1000 -> LoginStatus.INVALID_PHONE
                                1112 -> LoginStatus.INCORRECT_DEVICE_TIME
                                1104 -> LoginStatus.INVALID_CREDENTIALS
                                1403 -> LoginStatus.NO_ACCOUNTS
                                2201 -> LoginStatus.ACCOUNT_ACCESS_DISABLED
                                2213 -> LoginStatus.NO_ORGANIZATION
                                2301 -> LoginStatus.TOO_MANY_ATTEMPTS
                                else -> {
                                    TelrinexLogger.getInstance().e(
                                        TAG,
                                        "Unknown error ${response.body} ${response.error}"
                                    )
                                    LoginStatus.INTERNAL_ERROR
                                }
                            }
                        }
                    }

                    is NetworkResponse.NetworkError -> {
                        TelrinexLogger.getInstance().d(TAG, "Network error ${response.error.message}")
                        LoginStatus.NETWORK_ERROR
                    }

                    is NetworkResponse.UnknownError -> {
                        TelrinexLogger.getInstance().e(TAG, "Unknown error ${response.error.message}")
                        LoginStatus.INTERNAL_ERROR
                    }
                }
            }
    }

    /**
     * Picks the cached account whose organizationId matches the given account, returning
     * INTERNAL_ERROR if none is cached. Accepting marks the cached copy ACCEPTED, and declining
     * removes it, which matches login's filtering of DECLINED accounts.
     */
    suspend fun respondToInvitation(
        account: Account,
        wantsToCollaborate: Boolean
    ): RespondToInvitationResponse {
        return withContext(dispatcher) {
            TelrinexLogger.getInstance().d(TAG, "Respond to invitation $wantsToCollaborate")
            val authInfo = getAuthInfoList().firstOrNull { it.organizationId == account.organizationId } ?: return@withContext RespondToInvitationResponse.INTERNAL_ERROR
            // Set before the request and left in place whether or not the request succeeds.
            sessionCache.setInvitationRespondAuthToken(authInfo)
            return@withContext when (val response = api.workerServices.respondToInvitation(authInfo.userId, AccountInvitationBody(wantsToCollaborate))) {
                is NetworkResponse.Success -> {
                    if (wantsToCollaborate) {
                        sessionCache.updateAccount(authInfo.copy(accountStatus = "ACCEPTED"))
                    } else {
                        sessionCache.removeAccount(authInfo.organizationId)
                    }
                    RespondToInvitationResponse.SUCCESS
                }
                is NetworkResponse.ServerError -> {
                    TelrinexLogger.getInstance().e(TAG, "Unable to respond to invitation: ${response.error}")
                    RespondToInvitationResponse.INTERNAL_ERROR
                }
                is NetworkResponse.NetworkError -> {
                    TelrinexLogger.getInstance().d(TAG, "Unable to respond to invitation: ${response.error}")
                    RespondToInvitationResponse.NETWORK_ERROR
                }
                is NetworkResponse.UnknownError -> {
                    TelrinexLogger.getInstance().e(TAG, "Unable to respond to invitation: ${response.error}")
                    RespondToInvitationResponse.INTERNAL_ERROR
                }
            }
        }
    }

    /**
     * Needs no active account; only the given credentials are sent.
     */
    suspend fun resetPassword(credentials: Credentials): ResetPasswordResponse {
        TelrinexLogger.getInstance().d(TAG, "Trying to reset password")
        return withContext(dispatcher) {
            return@withContext when(val response = api.workerServices.resetWorkerPasswordSuspend(credentials)) {
                is NetworkResponse.Success -> {
                    TelrinexLogger.getInstance().d(TAG, "Password reset")
                    ResetPasswordResponse.SUCCESS
                }
                is NetworkResponse.ServerError -> {
                    // As in verifySmsCode, only error id 1402 gets its own status, here
                    // INVALID_CREDENTIALS; other server errors are INTERNAL_ERROR.
                    if ((response.body as? APIError)?.message?.error == 1402) {
                        ResetPasswordResponse.INVALID_CREDENTIALS
                    } else {
                        TelrinexLogger.getInstance().e(TAG, "Unknown error ${response.body} ${response.error}")
                        ResetPasswordResponse.INTERNAL_ERROR
                    }
                }
                is NetworkResponse.NetworkError -> {
                    TelrinexLogger.getInstance().d(TAG, "Network error ${response.error.message}")
                    ResetPasswordResponse.NETWORK_ERROR
                }
                is NetworkResponse.UnknownError -> {
                    TelrinexLogger.getInstance().e(TAG, "Unknown error ${response.error.message}")
                    ResetPasswordResponse.INTERNAL_ERROR
                }
            }
        }
    }

    companion object {
        /**
         * Log tag shared by every message this class writes.
         */
        private const val TAG = "SDK:SessionRepository"
    }
}
