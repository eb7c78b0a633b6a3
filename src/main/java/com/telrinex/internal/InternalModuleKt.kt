package com.telrinex.internal

import com.telrinex.sdk.internal.unreleasedInterfaces.PrivateSDKManager
import com.telrinex.sdk.managers.CoreManager
import com.telrinex.sdk.managers.DriverManager
import com.telrinex.sdk.managers.SessionManager
import com.telrinex.sdk.managers.TasksManager
import com.telrinex.sdk.managers.TelrinexFcmManager
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

/**
 * Not created at start (APIConfig aside): each single is built on first request, so a missing dependency surfaces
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
    single { DeliveryCoordinatorFactory(this, it) } bind CoreManager::class
    single { LocationSyncManagerFactory(this, it) } bind DriverManager::class
    single { ApiFactory(this, it) }
    // Built at start: constructing APIConfig fills API.workerServices before anything calls the API.
    single(createdAtStart = true) { ApiConfigFactory(this, it) }
    single { ChatServiceFactory(this, it) } bind PrivateSDKManager::class
    single { ClientFactory(this, it) }
    single { ConfigAwareFactory(this, it) }
    single { ContextServiceFactory(this, it) }
    single { CoroutineRepositoryFactory(this, it) }
    single { DatabaseAccessFactory(this, it) }
    single { DispatchedApiFactory(this, it) }
    single { DriverCacheFactory(this, it) }
    single { DriverDiffBuilderFactory(this, it) }
    single { IntervalDataFetcherFactory(this, it) }
    single { LocationTrackingFacadeFactory(this, it) }
    single { LocationTrackingFactory(this, it) }
    single { ManagerBundleFactory(this, it) } binds arrayOf(SessionManager::class, ModelFetchCallback::class)
    single { OrganizationCacheFactory(this, it) }
    single { OrganizationRepositoryFactory(this, it) }
    single { RepositoryBundleFactory(this, it) }
    single { ScopedCoroutineFactory(this, it) }
    single { ScopedRepositoryFactory(this, it) }
    single { ScopedServiceFactory(this, it) }
    single { ServiceBundleFactory(this, it) } bind TelrinexFcmManager::class
    single { SessionInterceptorFactory(this, it) }
    single { SessionServiceFactory(this, it) }
    single { StatusDataReporterFactory(this, it) }
    single { SyncManagerFactory(this, it) } bind TasksManager::class
}

internal val SdkModule.internalModule: Module
    get() = internalModuleDefinition
