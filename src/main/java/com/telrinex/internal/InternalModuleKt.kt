package com.telrinex.internal

import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Not created at start: each single is built on first request, so a missing dependency surfaces
 * then, not when the module loads.
 */
private val internalModuleDefinition = module(createdAtStart = false) {
    // Each single binds to its factory's return type, not the factory's name, so no two factories
    // may return one type.
    single { InternalToPublicMappersFactory(this, it) }
    single { PublicToInternalMappersFactory(this, it) }
    single { ApiServiceFactory(this, it) }
    single { TrackingServiceFactory(this, it) }
    single { TelrinexRepositoryFactory(this, it) }
    single { ResourceProviderFactory(this, it) }
    single { RemoteRepositoryFactory(this, it) }
    single { RemoteDataSourceFactory(this, it) }
    single { AuthManagerFactory(this, it) }
    single { TaskCoordinatorFactory(this, it) }
    single { SettingsFactory(this, it) }
    single { DeviceInfoProviderFactory(this, it) }
    single { LocationProviderFactory(this, it) }
    single { EventLoggerFactory(this, it) }
    single { TaskQueueFactory(this, it) }
    single { BackgroundWorkerFactory(this, it) }
    single { DeliveryCoordinatorFactory(this, it) }
    single { LocationSyncManagerFactory(this, it) }
}

internal val DependencyModules.internalModule: Module
    get() = internalModuleDefinition
