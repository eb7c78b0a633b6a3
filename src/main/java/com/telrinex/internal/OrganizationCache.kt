/*
 * Holds the current organization behind the instance lock and publishes it through a flow that
 * replays the latest value to new collectors. setOrganization stores and then publishes, and
 * clearOrganization emits null directly.
 */
package com.telrinex.internal

import com.telrinex.sdk.internal.TelrinexLogger
import com.telrinex.sdk.internal.models.data.OrganizationInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import org.koin.core.annotation.Single

@Single
internal class OrganizationCache(private val coroutineAppScope: CoroutineScope) {

    private var organization: OrganizationInt? = null
    /**
     * With replay 1 and DROP_OLDEST, emit never suspends and a late collector still gets the
     * latest value.
     */
    private val organizationFlow = MutableSharedFlow<OrganizationInt?>(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val publicOrganizationFlow: SharedFlow<OrganizationInt?> = organizationFlow

    @Synchronized
    fun publishOrganization() {
        // The organization is read when the coroutine runs, not when this is called; null once
        // cleared.
        coroutineAppScope.launch {
            organizationFlow.emit(
                synchronized(this@OrganizationCache) { organization }
            )
        }
    }

    /**
     * Logs and throws IllegalStateException before any set or after clearOrganization.
     */
    @Synchronized
    fun getOrganization(): OrganizationInt = organization
        ?: kotlin.run {
            TelrinexLogger.getInstance()
                .e("SDK:OrganizationCache", "organization isn't initialized - you should call initSdk first")
            throw IllegalStateException("driver isn't initialized - you should call initSdk first")
        }

    @Synchronized
    fun setOrganization(organization: OrganizationInt) {
        this.organization = organization
        // The monitor is reentrant, so this call inside the lock does not block.
        publishOrganization()
    }

    suspend fun clearOrganization() {
        this.organization = null
        organizationFlow.emit(null)
    }
}
