/*
 * Builds OrganizationCache from one Koin scope lookup.
 */
package com.telrinex.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * get resolves the constructor parameter's inferred type.
 */
internal val OrganizationCacheFactory: Function2<Scope, ParametersHolder, OrganizationCache> = { scope, _ ->
    OrganizationCache(scope.get())
}
