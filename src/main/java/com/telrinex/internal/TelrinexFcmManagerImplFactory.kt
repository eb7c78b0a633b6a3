package com.telrinex.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Builds TelrinexFcmManagerImpl from scope lookups. Named arguments are evaluated in call-site
 * order, so these lookups run top to bottom.
 */
internal object TelrinexFcmManagerImplFactory :
    Function2<Scope, ParametersHolder, TelrinexFcmManagerImpl> {
    override fun invoke(scope: Scope, args: ParametersHolder): TelrinexFcmManagerImpl {
        return TelrinexFcmManagerImpl(
            fcmManager = scope.get(),
            componentInitializerCache = scope.get(),
            intervalDataFetcher = scope.get(),
            driverRepository = scope.get(),
            tasksRepository = scope.get(),
            sessionRepository = scope.get(),
            webSocketManager = scope.get(),
            coroutineAppScope = scope.get(),
        )
    }
}
