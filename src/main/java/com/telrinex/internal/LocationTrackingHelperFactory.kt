package com.telrinex.internal

import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Koin definition for LocationTrackingHelper. Call-site parameters are ignored, so every
 * dependency is resolved from the scope by type.
 */
internal object LocationTrackingHelperFactory : Function2<Scope, ParametersHolder, LocationTrackingHelper> {

    override fun invoke(p1: Scope, p2: ParametersHolder): LocationTrackingHelper {
        return LocationTrackingHelper(
            webSocketManager = p1.get(),
            locationTrackingCacheManager = p1.get(),
            api = p1.get(),
            sdkSharedPreferences = p1.get(),
            sessionRepository = p1.get(),
            coroutineAppScope = p1.get<CoroutineScope>(),
        )
    }
}
