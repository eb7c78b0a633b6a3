package com.telrinex.sdk.managers

import com.telrinex.sdk.dataModels.Account
import com.telrinex.sdk.dataModels.LoginStatus
import com.telrinex.sdk.dataModels.LogoutResponse
import com.telrinex.sdk.dataModels.Organization
import com.telrinex.sdk.dataModels.ResetPasswordResponse
import com.telrinex.sdk.dataModels.RespondToInvitationResponse
import com.telrinex.sdk.dataModels.ResumeResponse
import com.telrinex.sdk.dataModels.SetActiveAccountResponse
import com.telrinex.sdk.internal.SdkKoinHolder

import kotlinx.coroutines.flow.Flow

/**
 * Each piece of session state has a read-once property and a Flow. activeAccountFlow is typed
 * Account?, so it can emit null, while activeAccount is declared non-null. login starts the
 * process, and verifySMSCode finishes it with the same phone number. loginEventsFlow is where
 * login status events arrive.
 */
interface SessionManager {
    /**
     * Current authenticated user.
     */
    val activeAccount: Account

    /**
     * Flow of authenticated user.
     */
    val activeAccountFlow: Flow<Account?>

    /**
     * Current organization of the authenticated user.
     */
    val organization: Organization

    /**
     * Flow of organization of the authenticated user.
     */
    val organizationFlow: Flow<Organization>

    /**
     * List of accounts where authenticated user is logged in.
     */
    val accounts: List<Account>

    /**
     * Flow of [accounts].
     */
    val accountsFlow: Flow<List<Account>>

    /**
     * Starts login process with the provided [phoneNumber] and [password].
     *
     * @param phoneNumber Phone number of the authenticated user.
     * @param password Password of the account to login.
     */
    suspend fun login(phoneNumber: String, password: String)

    /**
     * Verifies SMS code sent in the [login] process.
     *
     * @param code SMS code received from the [login] process.
     * @param phoneNumber Phone number used for login.
     */
    suspend fun verifySMSCode(code: String, phoneNumber: String)

    /**
     * Resume running session. This is useful in order to validate the driver session is still valid.
     *
     * @return [ResumeResponse] with the response to resuming the session.
     */
    suspend fun resumeSession(): ResumeResponse

    /**
     * Starts reset password flow for the account associated with the [phoneNumber].
     *
     * @param phoneNumber Phone number used for login.
     * @return [ResetPasswordResponse] with the response to the reset request.
     */
    suspend fun resetPassword(phoneNumber: String): ResetPasswordResponse

    /**
     * Sets new password.
     *
     * @param password New password definition.
     */
    suspend fun setNewPassword(password: String)

    /**
     * Select current account for working flow.  Account will be used in following API calls.
     *
     * @param account Account value object selected for use.
     * @return [SetActiveAccountResponse] with the response to selecting the account.
     */
    suspend fun setActiveAccount(account: Account): SetActiveAccountResponse

    /**
     * Respond to invitation request received from an Organization.
     *
     * @param account Account the invitation belongs to.
     * @param accept True if the invitation is accepted.
     * @return [RespondToInvitationResponse] with the response to the invitation answer.
     */
    suspend fun respondToInvitation(account: Account, accept: Boolean): RespondToInvitationResponse

    /**
     * Logout authenticated driver.
     *
     * @return [LogoutResponse] with the response to the logout.
     */
    suspend fun logout(): LogoutResponse

    /**
     * Flow of login status events.
     */
    fun loginEventsFlow(): Flow<LoginStatus>

    /**
     * The getter has no backing field: each read of instance asks SdkKoinHolder again, so the
     * companion holds no reference of its own.
     */
    companion object {
        // get() is typed by the declared SessionManager, which must be bound in the Koin
        // container.
        val instance: SessionManager
            get() = SdkKoinHolder.getKoin().get()
    }
}
