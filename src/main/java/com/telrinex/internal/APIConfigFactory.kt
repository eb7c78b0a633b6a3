/*
 * Builds an APIConfig from a Koin scope, reading the base URL as a scope property and resolving
 * the SDK config, session interceptor and API as registered instances.
 */
package com.telrinex.internal

import com.telrinex.sdk.internal.TelrinexSDKConfig
import com.telrinex.sdk.internal.api.API
import com.telrinex.sdk.internal.api.APIConfig
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object APIConfigFactory : Function2<Scope, ParametersHolder, APIConfig> {
    /**
     * The args holder is ignored, so each field comes from the scope alone.
     */
    override fun invoke(scope: Scope, args: ParametersHolder): APIConfig {
        return APIConfig(
            baseUrl = scope.getProperty<String>("baseUrl"),
            telrinexSDKConfig = scope.get<TelrinexSDKConfig>(),
            sessionInterceptor = scope.get(),
            api = scope.get<API>()
        )
    }
}
