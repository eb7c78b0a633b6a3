/*
 * Builds a ConversationsRepository from three scope lookups taken left to right, each typed by the
 * constructor parameter it fills; any missing definition makes creation fail.
 */
package com.telrinex.internal

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Factory for the conversations repository
 */
internal object ConversationsRepositoryFactory : Function2<Scope, ParametersHolder, ConversationsRepository> {

    override fun invoke(
        scope: Scope,
        args: ParametersHolder
    ): ConversationsRepository = ConversationsRepository(
        scope.get(),
        scope.get(),
        scope.get())
}
