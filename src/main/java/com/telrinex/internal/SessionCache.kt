/*
 * Keeps the account list and active account in memory, saves them to LocalSessionStore and
 * publishes them on replaying shared flows. Each setter changes memory, launches an emission on
 * the app scope and persists through saveSession, which stores the list with the active account's
 * position. loadSession rebuilds this state from the store. Most methods lock the instance, but
 * clearSession locks only around field writes and suspends while emitting. The find methods throw
 * unless their lateinit token has already been assigned.
 */
package com.telrinex.internal

import android.util.Pair
import com.telrinex.sdk.internal.TelrinexLogger
import com.telrinex.sdk.internal.models.data.AuthInfoInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import org.koin.core.annotation.Single

@Single
class SessionCache(
    private val coroutineAppScope: CoroutineScope,
    private val sessionDb: LocalSessionStore,
 ) {

    /**
     * Null means no active account; currentActiveAccount logs a warning on each null read.
     */
    private var activeAccount: AuthInfoInt? = null

    private lateinit var invitationRespondAuthToken: AuthInfoInt
    private lateinit var deleteAccountAuthToken: AuthInfoInt

    /**
     * With replay 1 and DROP_OLDEST, emit never suspends and a new collector receives the latest
     * value at once.
     */
    private val mutableActiveAccountFlow =
        MutableSharedFlow<AuthInfoInt?>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val activeAccountFlow: SharedFlow<AuthInfoInt?> = mutableActiveAccountFlow

    private var accounts: MutableList<AuthInfoInt> = mutableListOf()
    private val mutableAccountsFlow =
        MutableSharedFlow<List<AuthInfoInt>>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val accountsFlow: SharedFlow<List<AuthInfoInt>> = mutableAccountsFlow

    /**
     * With no replay, collectors only get pairs emitted after they subscribe, and a pair emitted
     * with no subscriber is lost.
     */
    private val mutablePairFlow = MutableSharedFlow<Pair<String, String>>(replay = 0, extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val pairFlow: SharedFlow<Pair<String, String>> = mutablePairFlow

    /**
     * The snapshot is taken inside the coroutine, so it reflects the list when the coroutine runs,
     * not when this was called.
     */
    @Synchronized
    private fun emitAccounts() {
        coroutineAppScope.launch {
            mutableAccountsFlow.emit(copyAccounts())
        }
    }

    @Synchronized
    private fun emitActiveAccount() {
        coroutineAppScope.launch {
            mutableActiveAccountFlow.emit(currentActiveAccount())
        }
    }

    @Synchronized
    private fun saveSession() {
        TelrinexLogger.getInstance().d(TAG, "Saving session")
        val accounts = copyAccounts()
        // For accounts [org "1", org "2"] with org "2" active, index 1 is stored.
        val accountSelected = currentActiveAccount()
        // Accounts match by organizationId only; -1 is stored when there is no active account or
        // it is missing from the list.
        val currentIndex = accounts.indexOfFirst { it.organizationId == accountSelected?.organizationId }
        sessionDb.saveAuthInfo(accounts, currentIndex)
    }

    /**
     * Read from the store, so it reflects the last save rather than memory.
     */
    @get:Synchronized
    val selectedIndex: Int get() = sessionDb.getSelectedIndex()

    @Synchronized
    fun findDeleteAccount(): AuthInfoInt {
        // first throws NoSuchElementException if no stored account has the token's organizationId.
        return accounts.first { it.organizationId == deleteAccountAuthToken.organizationId }
    }

    @Synchronized
    fun findInvitationAccount(): AuthInfoInt {
        return accounts.first { it.organizationId == invitationRespondAuthToken.organizationId }
    }

    @Synchronized
    fun lastLogin(): String {
        return sessionDb.getLastLogin()
    }

    @Synchronized
    fun loadSession() {
        TelrinexLogger.getInstance().d(TAG, "Loading session")
        val accounts = sessionDb.loadAuthInfo()
        val index = sessionDb.getSelectedIndex()
        // Example: 3 stored accounts with saved index 5 falls through to accounts[0].
        // setActiveAccount saves against the old list, so the later setAccounts save is what
        // leaves the correct index stored.
        if (index < accounts.size) {
            setActiveAccount(accounts[index])
            setAccounts(accounts)
        } else {
            if (accounts.isNotEmpty()) {
                setActiveAccount(accounts[0])
                setAccounts(accounts)
            } else {
                // An empty store leaves the in-memory active account unchanged.
                setAccounts(emptyList())
                TelrinexLogger.getInstance().d(TAG, "Empty session")
            }
        }
    }

    @Synchronized
    fun emitPair(data: Pair<String, String>) {
        coroutineAppScope.launch {
            mutablePairFlow.emit(data)
        }
    }

    @Synchronized
    fun currentActiveAccount(): AuthInfoInt? {
        if (activeAccount == null) {
            TelrinexLogger.getInstance().w(TAG, "active account isn't initialized")
        }
        return activeAccount
    }

    @Synchronized
    fun saveProvisioningKey(phone: String, secret: String, issuedAt: Long) {
        TelrinexLogger.getInstance().d(TAG, "save provisioning $phone")
        sessionDb.saveProvisioningKey(phone, secret, issuedAt)
    }

    @Synchronized
    fun setInvitationRespondAuthToken(invitationRespondAuthToken: AuthInfoInt) {
        this.invitationRespondAuthToken = invitationRespondAuthToken
    }

    @Synchronized
    fun removeAccount(organizationId: String) {
        TelrinexLogger.getInstance().d(TAG, "Account removed $organizationId")
        val index = accounts.indexOfFirst { it.organizationId == organizationId }
        if (index == -1) {
            TelrinexLogger.getInstance().e(TAG, "removing unavailable account - shouldn't happen")
        } else {
            accounts.removeAt(index)
        }

        // If the removed account was active, the first remaining account or null replaces it, and
        // setActiveAccount does the save.
        if (organizationId == activeAccount?.organizationId) {
            setActiveAccount(accounts.firstOrNull())
        } else {
            saveSession()
        }
        emitAccounts()
    }

    @Synchronized
    fun getProvisioningKey(phone: String): String? {
        return sessionDb.getProvisioningKey(phone)
    }

    @Synchronized
    fun updateAccount(account: AuthInfoInt) {
        TelrinexLogger.getInstance().d(TAG, "Account updated ${account.organizationId}")
        val index = accounts.indexOfFirst { it.organizationId == account.organizationId }
        // A missing account is only logged, never added.
        if (index == -1) {
            TelrinexLogger.getInstance().e(TAG, "updating unavailable account - shouldn't happen")
        } else {
            accounts[index] = account
        }
        // The active account is replaced too, so both flows carry the updated object.
        if (account.organizationId == activeAccount?.organizationId) {
            setActiveAccount(account)
        } else {
            saveSession()
        }
        emitAccounts()
    }

    @Synchronized
    fun setActiveAccount(activeAccount: AuthInfoInt?) {
        TelrinexLogger.getInstance().d(TAG, "Active account set ${activeAccount?.organizationId}")
        this.activeAccount = activeAccount
        emitActiveAccount()
        saveSession()
    }

    @Synchronized
    fun setAccounts(accounts: List<AuthInfoInt>) {
        // Logs the ids with a leading comma, e.g. ",1,2".
        TelrinexLogger.getInstance().d(TAG, "Accounts set ${accounts.fold("") { acc, authInfo -> "$acc,${authInfo.organizationId}" }}")
        // Copies the list so later changes to the caller's list do not reach the cache.
        this.accounts = accounts.toMutableList()
        emitAccounts()
        saveSession()
    }

    @Synchronized
    fun saveLastLogin(phone: String) {
        sessionDb.saveLastLogin(phone)
    }

    @Synchronized
    fun copyAccounts(): List<AuthInfoInt> {
        return ArrayList(accounts)
    }

    /**
     * Emits directly instead of launching, so both flows already show the empty state when the
     * store is cleared. No saveSession runs here; clearAuthInfo handles the store.
     */
    suspend fun clearSession() {
        synchronized(this) { accounts = mutableListOf() }
        mutableAccountsFlow.emit(copyAccounts())
        synchronized(this) { activeAccount = null }
        mutableActiveAccountFlow.emit(null)
        sessionDb.clearAuthInfo()
    }

    companion object {
        private const val TAG = "SDK:SessionCache"
    }
}
