package com.telrinex.internal

import com.telrinex.sdk.internal.unreleasedInterfaces.PrivateSDKManagerImpl
import kotlin.jvm.functions.Function2
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object PrivateSDKManagerImplFactory : Function2<Scope, ParametersHolder, PrivateSDKManagerImpl> {

    override fun invoke(p1: Scope, p2: ParametersHolder): PrivateSDKManagerImpl {
        // Eleven dependencies are resolved by type from the current scope, and only socketManager
        // names its type explicitly. Each one needs a definition or creation fails.
        return PrivateSDKManagerImpl(
            context = p1.get(),
            apiConfig = p1.get(),
            connectivityProvider = p1.get(),
            locationTracking = p1.get(),
            sdkSharedPreferences = p1.get(),
            organizationRepository = p1.get(),
            locationTrackingRepository = p1.get(),
            analyticsRepository = p1.get(),
            sessionRepository = p1.get(),
            conversationsRepository = p1.get(),
            webSocketManager = p1.get<WebSocketManager>()
        )
    }
}
