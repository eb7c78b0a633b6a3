package com.telrinex.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Builds SessionRepository; config and sessionCache must be resolvable alongside
 * context, dispatcher and api.
 */
internal val SessionRepositoryFactory: Function2<Scope, ParametersHolder, SessionRepository> = { scope, _ ->
    SessionRepository(
        context = scope.get(),
        dispatcher = scope.get(),
        api = scope.get(),
        sharedPreferences = scope.get(),
        config = scope.get(),
        sessionCache = scope.get(),
    )
}
