package com.telrinex.internal

import com.telrinex.sdk.internal.unreleasedInterfaces.PrivateSDKManagerImpl
import kotlin.jvm.functions.Function2
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ChatServiceFactory : Function2<Scope, ParametersHolder, PrivateSDKManagerImpl> {

    override fun invoke(p1: Scope, p2: ParametersHolder): PrivateSDKManagerImpl {
        // Eleven dependencies are resolved by type from the current scope, and only socketManager
        // names its type explicitly. Each one needs a definition or creation fails.
        return PrivateSDKManagerImpl(
            context = p1.get(),
            api = p1.get(),
            connectivityProvider = p1.get(),
            locationTracking = p1.get(),
            sharedPreferences = p1.get(),
            repo = p1.get(),
            locationTrackingFacade = p1.get(),
            analyticsRepo = p1.get(),
            sessionInfo = p1.get(),
            conversationsRepository = p1.get(),
            socketManager = p1.get<WebSocketManager>()
        )
    }
}
