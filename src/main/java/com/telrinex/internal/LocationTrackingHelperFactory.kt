/*
 * Builds a LocationTrackingHelper from six named scope lookups. Only the app coroutine scope names
 * its type, CoroutineScope, the same type that TasksCacheFactory and WebSocketManagerFactory
 * request; the other types are inferred from the parameters.
 */
package com.telrinex.internal

import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object LocationTrackingHelperFactory : Function2<Scope, ParametersHolder, LocationTrackingHelper> {

    override fun invoke(scope: Scope, args: ParametersHolder): LocationTrackingHelper {
        return LocationTrackingHelper(
            webSocketManager = scope.get(),
            locationTrackingCacheManager = scope.get(),
            api = scope.get(),
            sdkSharedPreferences = scope.get(),
            sessionRepository = scope.get(),
            coroutineAppScope = scope.get<CoroutineScope>(),
        )
    }
}
