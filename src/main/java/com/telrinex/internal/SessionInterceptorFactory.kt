/*
 * Builds SessionInterceptor from two positional scope lookups.
 */
package com.telrinex.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Each get infers its type positionally.
 */
internal val SessionInterceptorFactory: Function2<Scope, ParametersHolder, SessionInterceptor> = { scope, _ ->
    SessionInterceptor(scope.get(), scope.get())
}
