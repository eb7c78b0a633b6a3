package com.telrinex.internal

import com.telrinex.sdk.internal.TelrinexSDKConfig
import com.telrinex.sdk.internal.api.API
import com.telrinex.sdk.internal.api.APIConfig
import kotlin.jvm.functions.Function2
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object APIConfigFactory : Function2<Scope, ParametersHolder, APIConfig> {
    override fun invoke(p1: Scope, p2: ParametersHolder): APIConfig {
        return APIConfig(
            baseUrl = p1.getProperty<String>("baseUrl"),
            telrinexSDKConfig = p1.get<TelrinexSDKConfig>(),
            sessionInterceptor = p1.get(),
            api = p1.get<API>()
        )
    }
}
