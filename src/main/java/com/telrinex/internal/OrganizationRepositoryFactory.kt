/*
 * Koin factory lambda assembling OrganizationRepository from four scope lookups, including
 * organizationCache.
 */
package com.telrinex.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Any unregistered dependency makes construction throw; parameters are ignored.
 */
internal val OrganizationRepositoryFactory: Function2<Scope, ParametersHolder, OrganizationRepository> = { scope, _ ->
    OrganizationRepository(
        coroutinesDispatcherIO = scope.get(),
        api = scope.get(),
        sessionRepository = scope.get(),
        organizationCache = scope.get()
    )
}
