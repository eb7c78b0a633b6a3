/*
 * Loads the organization list from the worker API on the IO dispatcher and returns the entry whose
 * id matches the session's organization id. Every other member passes straight through to
 * OrganizationCache, which holds the shared organization state. Fetching does not write to that
 * cache. A fetched organization reaches the cache only through setCurrentOrganization.
 */
package com.telrinex.internal

import com.haroldadmin.cnradapter.NetworkResponse
import com.telrinex.sdk.internal.TelrinexLogger
import com.telrinex.sdk.internal.api.API
import com.telrinex.sdk.internal.models.data.OrganizationInt
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.withContext
import org.koin.core.annotation.Single

@Single
internal class OrganizationRepository(
    private val coroutinesDispatcherIO: CoroutineDispatcher,
    private val api: API,
    private val sessionRepository: SessionRepository,
    private val organizationCache: OrganizationCache
) {
    @Throws(Exception::class)
    suspend fun fetchCurrentOrganization(): OrganizationInt {
        return withContext(coroutinesDispatcherIO) {
            // Each NetworkResponse variant is handled. Every branch except a matching success ends
            // in a throw, so callers see failures only as exceptions.
            when (val orgRes = api.workerServices.getOrganizations()) {
                is NetworkResponse.Success -> {
                    for (o in orgRes.body) {
                        // getAuthInfo is called again for each organization in the list, not once
                        // before the loop.
                        if (o.id == (sessionRepository.getAuthInfo()?.organizationId ?: "")) {
                            TelrinexLogger.getInstance().d("SDK:OrganizationRepository", "OrganizationInt fetched")
                            return@withContext o
                        }
                    }

                    TelrinexLogger.getInstance().e(
                        "SDK:OrganizationRepository",
                        "Unable to load currentOrganization - Wrong currentOrganization in response ${orgRes.body}",
                    )
                    // Thrown without a message when no id matches, which includes an empty
                    // response body.
                    throw IllegalStateException()
                }
                is NetworkResponse.ServerError -> {
                    TelrinexLogger.getInstance().e(
                        "SDK:OrganizationRepository",
                        "Unable to load currentOrganization: ${orgRes.body} ${orgRes.error}",
                    )
                    // Wraps the server's error when there is one and otherwise throws a generic
                    // "Server error".
                    throw orgRes.error?.let { Exception(it) } ?: Exception("Server error")
                }
                is NetworkResponse.NetworkError -> {
                    TelrinexLogger.getInstance()
                        .d("SDK:OrganizationRepository", "Unable to load currentOrganization: ${orgRes.error}")
                    // The network error is rethrown unchanged and logged at debug level rather
                    // than error level.
                    throw orgRes.error
                }
                is NetworkResponse.UnknownError -> {
                    TelrinexLogger.getInstance()
                        .e("SDK:OrganizationRepository", "Unable to load currentOrganization: ${orgRes.error}")
                    throw Exception(orgRes.error)
                }
            }
        }
    }

    /**
     * Read from the cache on every access, because the repository keeps no copy of its own.
     */
    val currentOrganization: OrganizationInt
        get() = organizationCache.getOrganization()

    fun setCurrentOrganization(organization: OrganizationInt) {
        organizationCache.setOrganization(organization)
    }

    val organizationFlow: SharedFlow<OrganizationInt?>
        get() = organizationCache.publicOrganizationFlow

    fun publishOrganization() {
        organizationCache.publishOrganization()
    }

    suspend fun clearOrganization() {
        organizationCache.clearOrganization()
    }
}
