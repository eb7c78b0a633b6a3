/*
 * Declares the SDK's internal Koin module, mapping each internal type to a lazily built single
 * whose construction is delegated to a matching factory, and exposes it through an extension
 * property on SdkModule. Several singles are also bound to a public interface, so lookups by
 * CoreManager, DriverManager, TasksManager, SessionManager, TelrinexFcmManager or
 * PrivateSDKManager return the same instance as lookups by the concrete type. Only the API
 * configuration is built eagerly when the module starts.
 */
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
    // Here and in each line below, this passes the resolving Scope and it the call's parameters,
    // matching each factory's Function2 signature.
    single { PublicToInternalMappersFactory(this, it) }
    single { FcmManagerFactory(this, it) }
    single { ComponentInitializerCacheFactory(this, it) }
    single { ComponentsInitializerFactory(this, it) }
    single { SdkSettingsFactory(this, it) }
    single { AnalyticsRepositoryFactory(this, it) }
    single { CompletedTasksRepositoryFactory(this, it) }
    single { ConversationsRepositoryFactory(this, it) }
    single { DiffUpdateMessageProcessorFactory(this, it) }
    single { DestinationDiffUpdateProcessorFactory(this, it) }
    single { RecipientDiffUpdateProcessorFactory(this, it) }
    single { TaskDiffUpdateProcessorFactory(this, it) }
    single { VehicleDiffUpdateProcessorFactory(this, it) }
    single { WorkerDiffUpdateProcessorFactory(this, it) }
    single { BatteryStatusManagerFactory(this, it) }
    // bind adds CoreManager as a second lookup type for this same instance; without it, asking for
    // CoreManager would find no definition.
    single { CoreManagerImplFactory(this, it) } bind CoreManager::class
    single { DriverManagerImplFactory(this, it) } bind DriverManager::class
    single { APIFactory(this, it) }
    // Built at start: constructing APIConfig fills API.workerServices before anything calls the API.
    single(createdAtStart = true) { APIConfigFactory(this, it) }
    single { PrivateSDKManagerImplFactory(this, it) } bind PrivateSDKManager::class
    single { WebSocketManagerFactory(this, it) }
    single { SessionRepositoryFactory(this, it) }
    single { LocalSessionStoreFactory(this, it) }
    single { DriverRepositoryFactory(this, it) }
    single { LocationTrackingCacheFactory(this, it) }
    single { TasksRepositoryFactory(this, it) }
    single { DriverCacheFactory(this, it) }
    single { DriverDiffBuilderFactory(this, it) }
    single { IntervalDataFetcherFactory(this, it) }
    single { LocationTrackingFacadeFactory(this, it) }
    single { LocationTrackingFactory(this, it) }
    // binds registers two extra types, so SessionManager and VerificationSmsListener lookups share
    // the one SessionManagerImpl.
    single { SessionManagerImplFactory(this, it) } binds arrayOf(SessionManager::class, VerificationSmsListener::class)
    single { OrganizationCacheFactory(this, it) }
    single { OrganizationRepositoryFactory(this, it) }
    single { CoreDataRepositoryFactory(this, it) }
    single { AttachmentUploadNotifierFactory(this, it) }
    single { SessionCacheFactory(this, it) }
    single { TasksCacheFactory(this, it) }
    single { TelrinexFcmManagerImplFactory(this, it) } bind TelrinexFcmManager::class
    single { SessionInterceptorFactory(this, it) }
    single { LocationTrackingHelperFactory(this, it) }
    single { StatusDataReporterFactory(this, it) }
    single { TasksManagerImplFactory(this, it) } bind TasksManager::class
}

/**
 * Every read returns the same module object, because the getter hands back the private value built
 * once when the file loads.
 */
internal val SdkModule.internalModule: Module
    get() = internalModuleDefinition
