/*
 * Koin factory lambda that constructs DriverDiffBuilder; scope and parameters go unused.
 */
package com.telrinex.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal val DriverDiffBuilderFactory: Function2<Scope, ParametersHolder, DriverDiffBuilder> =
{ _: Scope,
  _: ParametersHolder ->
    DriverDiffBuilder()
}
