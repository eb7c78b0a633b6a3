/*
 * Builds a SessionCache from two scope lookups, resolved in constructor order by parameter type.
 */
package com.telrinex.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SessionCacheFactory : Function2<Scope, ParametersHolder, SessionCache> {

    override fun invoke(scope: Scope, args: ParametersHolder): SessionCache {
        return SessionCache(scope.get(), scope.get())
    }
}
