package com.telrinex.internal

import com.telrinex.sdk.internal.unreleasedInterfaces.PrivateSDKManagerImpl
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object PrivateSDKManagerImplFactory : Function2<Scope, ParametersHolder, PrivateSDKManagerImpl> {

    override fun invoke(scope: Scope, args: ParametersHolder): PrivateSDKManagerImpl {
        // Eleven dependencies are resolved by type from the current scope, and only webSocketManager
        // names its type explicitly. Each one needs a definition or creation fails.
        return PrivateSDKManagerImpl(
            context = scope.get(),
            apiConfig = scope.get(),
            connectivityProvider = scope.get(),
            locationTracking = scope.get(),
            sdkSharedPreferences = scope.get(),
            organizationRepository = scope.get(),
            locationTrackingRepository = scope.get(),
            analyticsRepository = scope.get(),
            sessionRepository = scope.get(),
            conversationsRepository = scope.get(),
            webSocketManager = scope.get<WebSocketManager>()
        )
    }
}
