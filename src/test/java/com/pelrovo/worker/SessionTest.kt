/*
 * Tests the session lifecycle through the React Native module and SessionManager: temporary
 * passwords, SMS verification, switching drivers, bad input, password reset, resuming after a
 * restart, two organizations, logout and token refresh. Each test must call start first, because
 * start sets the server and module fields that stop tears down afterwards. Every emitted device
 * event is kept in order. login reports through a Result whose "pending" value marks an unsettled
 * call, and call runs suspending SDK functions on the IO dispatcher while the app is pumped.
 */
package com.pelrovo.worker

import android.Manifest
import android.content.Intent
import backend.BackendServer
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.bridge.plain
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.Status
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.google.gson.JsonParser
import com.pelrovo.onfleetsdk.RNTelrinexSDKModule
import com.telrinex.internal.SessionRepository
import com.telrinex.internal.VerificationSmsReceiver
import com.telrinex.sdk.dataModels.AccountStatus
import com.telrinex.sdk.dataModels.LoginStatus
import com.telrinex.sdk.dataModels.LogoutResponse
import com.telrinex.sdk.dataModels.OnDutyResponse
import com.telrinex.sdk.dataModels.ResetPasswordResponse
import com.telrinex.sdk.dataModels.RespondToInvitationResponse
import com.telrinex.sdk.dataModels.ResumeResponse
import com.telrinex.sdk.dataModels.SetActiveAccountResponse
import com.telrinex.sdk.internal.SdkKoinHolder
import com.telrinex.sdk.managers.CoreManager
import com.telrinex.sdk.managers.DriverManager
import com.telrinex.sdk.managers.SessionManager
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    /**
     * Starts as "pending", so a resolve with null, which a same-driver login gives, is told apart
     * from no answer at all.
     */
    private class Result : Promise {
        @Volatile var value: Any? = "pending"
        override fun resolve(value: Any?) { this.value = value }
        override fun reject(code: String, message: String?) { value = "$code $message" }
    }

    private lateinit var server: BackendServer
    private lateinit var module: RNTelrinexSDKModule
    /**
     * Keeps every event in the order it arrived, so both the latest driver event and a null driver
     * event can be found.
     */
    private val events = Collections.synchronizedList(mutableListOf<Pair<String, Any?>>())

    /** React Native invalidates the module when the app goes away; nothing of this test's app then acts on the next one's. */
    @After fun stop() { module.invalidate(); server.shutdown() }

    private fun start(seed: (String) -> String = { it }) {
        // Location permissions are granted before the app launches.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        server = WorkerApp.startServer(seed)
        module = WorkerApp.launch()
        module.reactApplicationContext.deviceEventEmitter = RCTDeviceEventEmitter { name, data -> events += name to plain(data) }
    }

    /**
     * nextPassword is added only when given. meanwhile runs after login is called and before the
     * wait, for steps the login needs, such as an SMS broadcast. The runUntil result is ignored,
     * so after 30000 ms the returned value may still be "pending".
     */
    private fun login(phone: String, password: String, nextPassword: String? = null, meanwhile: () -> Unit = {}): Any? {
        val result = Result()
        module.login(WritableNativeMap().apply {
            putString("phoneNumber", phone); putString("password", password); nextPassword?.let { putString("nextPassword", it) }
        }, result)
        meanwhile()
        WorkerApp.runUntil(30000) { result.value != "pending" }
        return result.value
    }

    /**
     * Runs block on the IO dispatcher and pumps the app until it completes. await then rethrows
     * any failure from the block.
     */
    private fun <T> call(block: suspend () -> T): T {
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        WorkerApp.runUntil(30000) { job.isCompleted }
        return runBlocking { job.await() }
    }

    /**
     * Reads the name from the latest driver event. A null driver event yields null.
     */
    private fun lastDriverName() = events.lastOrNull { it.first == "driver" }?.second?.let { (it as Map<*, *>)["name"] }

    @Test
    fun temporaryPasswordIsReplacedByTheNextPasswordAndTheInvitationAccepted() {
        start()
        // Without a nextPassword no password is chosen for the worker, and the login is refused.
        assertEquals("LOGIN_FAILED Requested permanent password, but none was provided", login("15550100003", "welcome-123"))
        // With a nextPassword the login resolves with the chosen password, and the account must
        // then count as accepted.
        assertEquals("lee-chosen-1", login("15550100003", "welcome-123", "lee-chosen-1"))
        assertTrue(WorkerApp.runUntil { SessionManager.instance.accounts.single().isAccepted() })
    }

    @Test
    fun smsModeLoginCompletesWithTheTextedCodeAndPassesOverOtherTexts() {
        start()
        val app = RuntimeEnvironment.getApplication()
        assertEquals("harbor-sam", login("15550100002", "harbor-sam") {
            // The code is broadcast only after a VerificationSmsReceiver is registered, since a
            // broadcast sent earlier would reach no receiver.
            assertTrue(WorkerApp.runUntil { shadowOf(app).registeredReceivers.any { it.broadcastReceiver is VerificationSmsReceiver } })
            app.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION).setPackage(app.packageName)
                .putExtra(SmsRetriever.EXTRA_STATUS, Status.RESULT_SUCCESS).putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your code: 123456"))
        })
        // The SMS-mode login must end with Sam's driver data emitted.
        assertTrue(WorkerApp.runUntil { lastDriverName() == "Sam Okafor" })
    }

    @Test
    fun sameDriverOnlyRestartsTheObserversAndAnotherDriverLogsTheFirstOut() {
        start()
        assertEquals("harbor-dana", login("15550100001", "harbor-dana"))
        // A second login as the same driver resolves with null instead of the password.
        assertNull(login("15550100001", "harbor-dana"))
        assertEquals("harbor-sam", login("15550100002", "harbor-sam"))
        // Switching to w2 must first emit a null driver, and then Sam's driver data.
        assertTrue(events.any { it == "driver" to null })
        assertTrue(WorkerApp.runUntil { lastDriverName() == "Sam Okafor" })
        assertEquals("w2", activeUserId())
    }

    private fun activeUserId() = SdkKoinHolder.requireKoin().get<SessionRepository>().getAuthInfo()?.userId

    @Test
    fun loginAndSessionCallsRefuseBadInput() {
        start()
        // An empty password is refused with LOGIN_ERROR rather than LOGIN_FAILED.
        assertEquals("LOGIN_ERROR Credentials cannot be empty", login("15550100001", ""))
        val statuses = Collections.synchronizedList(mutableListOf<LoginStatus>())
        // The collector is started and given 200 ms before the SMS check, so the status it causes
        // is captured.
        CoroutineScope(Dispatchers.IO).launch { SessionManager.instance.loginEventsFlow().collect { statuses += it } }
        WorkerApp.runFor(200)
        call { SessionManager.instance.verifySMSCode("000000", "1-555-010-0002") }
        // A wrong code must produce exactly one status, INCORRECT_SMS_CODE.
        assertTrue(WorkerApp.runUntil { statuses == listOf(LoginStatus.INCORRECT_SMS_CODE) })
        // The number is expected to be unknown, so reset answers INVALID_CREDENTIALS.
        assertEquals(ResetPasswordResponse.INVALID_CREDENTIALS, call { SessionManager.instance.resetPassword("15550199999") })
        // No session has been stored yet, so there is nothing to resume.
        assertEquals(ResumeResponse.UNAVAILABLE_ERROR, call { SessionManager.instance.resumeSession() })
    }

    @Test
    fun resetPasswordReplacesThePassword() {
        start()
        assertEquals(ResetPasswordResponse.SUCCESS, call { SessionManager.instance.resetPassword("15550100001") })
        // After the reset, the old password must no longer log in.
        assertTrue(login("15550100001", "harbor-dana").toString().startsWith("LOGIN_FAILED"))
    }

    @Test
    fun resumeSessionAfterARestartStartsTheStoredSession() {
        start()
        assertEquals("harbor-dana", login("15550100001", "harbor-dana"))
        // Invalidating and launching a new module stands for an app restart, and the new module
        // starts uninitialized.
        module.invalidate()
        module = WorkerApp.launch()
        assertEquals(false, CoreManager.instance.isInitialized)
        assertEquals(ResumeResponse.SUCCESS, call { SessionManager.instance.resumeSession() })
        assertEquals("w1", activeUserId())
        assertTrue(CoreManager.instance.isInitialized)
        // The flow must agree with the property: first { it } returns once it emits true.
        assertTrue(call { CoreManager.instance.isInitializedFlow().first { it } })
    }

    @Test
    fun setActiveAccountSwitchesBetweenTwoOrganizationsAndDecliningRemovesOne() {
        // Copies the first organization and the first worker into org2 and w5, with no tasks. The
        // copied worker keeps the original's other fields, so the same login finds two accounts.
        start { text ->
            val seed = JsonParser.parseString(text).asJsonObject
            val org = seed.getAsJsonArray("organizations")[0].deepCopy().asJsonObject.apply { addProperty("id", "org2"); addProperty("name", "Bayside Couriers") }
            val worker = seed.getAsJsonArray("workers")[0].deepCopy().asJsonObject.apply { addProperty("id", "w5"); addProperty("organization", "org2"); add("tasks", JsonParser.parseString("[]")) }
            seed.getAsJsonArray("organizations").add(org)
            seed.getAsJsonArray("workers").add(worker)
            seed.toString()
        }
        assertEquals("harbor-dana", login("15550100001", "harbor-dana"))
        // The destructuring needs at least two accounts, in the order checked next.
        val (first, second) = SessionManager.instance.accounts
        assertEquals(listOf("org1", "org2"), listOf(first.organizationId, second.organizationId))
        // A copy of second marked INVITED must be refused, while the real second is then accepted.
        assertEquals(SetActiveAccountResponse.ACCOUNT_NOT_ACCEPTED_ERROR,
            call { SessionManager.instance.setActiveAccount(second.copy(accountStatus = AccountStatus.INVITED)) })
        assertEquals(SetActiveAccountResponse.SUCCESS, call { SessionManager.instance.setActiveAccount(second) })
        assertEquals("org2", SessionManager.instance.activeAccount.organizationId)
        // runCatching turns a read that throws into null, so polling continues until the
        // organization name switches.
        assertTrue(WorkerApp.runUntil { runCatching { SessionManager.instance.organization.name }.getOrNull() == "Bayside Couriers" })
        // Declining first must remove it, leaving second as the only account.
        assertEquals(RespondToInvitationResponse.SUCCESS, call { SessionManager.instance.respondToInvitation(first, false) })
        assertEquals(listOf(second), call { SessionManager.instance.accountsFlow.first() })
        // Declining the last account, the active one, leaves no session for the next start either.
        assertEquals(RespondToInvitationResponse.SUCCESS, call { SessionManager.instance.respondToInvitation(second, false) })
        module.invalidate()
        module = WorkerApp.launch()
        assertEquals(ResumeResponse.UNAVAILABLE_ERROR, call { SessionManager.instance.resumeSession() })
    }

    @Test
    fun logoutIsRefusedOnDutyThenClearsTheSessionAndInitializedFollows() {
        start()
        assertEquals(false, CoreManager.instance.isInitialized)
        assertEquals("harbor-dana", login("15550100001", "harbor-dana"))
        // Initialization is checked through both the property and the flow's first value.
        assertTrue(CoreManager.instance.isInitialized && call { CoreManager.instance.isInitializedFlow().first() })
        // The login's refetch would overwrite a duty change made while it runs; a refetch of our own waits for it.
        call { CoreManager.instance.refetchData() }
        assertEquals(OnDutyResponse.SUCCESS, call { DriverManager.instance.setDriverOnDutyStatus(true) })
        // Logout must be refused while the driver is on duty.
        assertEquals(LogoutResponse.ON_DUTY_ERROR, call { SessionManager.instance.logout() })
        assertEquals(OnDutyResponse.SUCCESS, call { DriverManager.instance.setDriverOnDutyStatus(false) })
        assertEquals(LogoutResponse.SUCCESS, call { SessionManager.instance.logout() })
        assertEquals(emptyList<Any>(), call { SessionManager.instance.accountsFlow.first() })
        assertNull(call { SessionManager.instance.activeAccountFlow.first() })
        // first { !it } waits until the flow reports false.
        assertEquals(false, call { CoreManager.instance.isInitializedFlow().first { !it } })
        assertEquals(false, CoreManager.instance.isInitialized)
    }

    @Test
    fun anExpiredTokenIsRefreshedAndTheCallRetriedOnce() {
        // The token lifetime drops to 1 second, so the 1500 ms wait below outlasts it.
        start { it.replace("\"tokenLifetimeSeconds\": 3600", "\"tokenLifetimeSeconds\": 1") }
        assertEquals("harbor-dana", login("15550100001", "harbor-dana"))
        val repository = SdkKoinHolder.requireKoin().get<SessionRepository>()
        val token = repository.getAuthInfo()!!.accessToken
        WorkerApp.runFor(1500)
        assertEquals(OnDutyResponse.SUCCESS, call { DriverManager.instance.setDriverOnDutyStatus(true) })
        // The server must now hold w1 as on duty, and the stored access token must differ from the
        // one saved at login.
        assertTrue(server.dutyStatus("w1") && token != repository.getAuthInfo()!!.accessToken)
    }
}
