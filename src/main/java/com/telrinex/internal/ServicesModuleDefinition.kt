package com.telrinex.internal

import android.content.Context
import com.telrinex.sdk.internal.api.API
import com.telrinex.sdk.internal.api.APIConfig
import com.telrinex.sdk.internal.models.InternalToPublicMappers
import com.telrinex.sdk.internal.models.PublicToInternalMappers
import com.telrinex.sdk.internal.unreleasedInterfaces.ConnectivityStateListener
import com.telrinex.sdk.internal.unreleasedInterfaces.PrivateSDKManager
import com.telrinex.sdk.internal.unreleasedInterfaces.PrivateSDKManagerImpl
import com.telrinex.sdk.managers.CoreManager
import com.telrinex.sdk.managers.DriverManager
import com.telrinex.sdk.managers.TelrinexFcmManager
import com.telrinex.sdk.managers.SessionManager
import com.telrinex.sdk.managers.TasksManager
import kotlinx.coroutines.CoroutineScope
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

/**
 * Every entry is a single, so it is built lazily on first resolution and then shared. Constructor
 * side effects run once, at first use rather than when the module loads.
 */
internal val servicesModule = module {
    // Definition parameters are read only when this singleton is first built. Parameters passed to
    // later get calls are ignored, so if the first caller supplies no Context, the API keeps a
    // null context for good.
    single<API> { params ->
        val sdkNamedValue = get<UnreleasedNamedValues>(qualifier = UNRELEASED)
        // Any environment that is not production maps to STAGING; this mapping has no third
        // option.
        APIImpl(
            context = params.getOrNull<Context>(),
            baseUrl = sdkNamedValue.baseURL,
            baseWebSocketAddress = sdkNamedValue.baseWebSocketAddress,
            apiConfig = get<APIConfig>(),
            firebaseToken = sdkNamedValue.firebaseToken,
            organizationRepository = get<OrganizationRepository>(),
            sessionCache = get<SessionCache>(),
            sessionRepository = get<SessionRepository>(),
            environmentConfig = EnvironmentConfig(
                if (sdkNamedValue.environmentIsProduction) EnvironmentConfig.EnvironmentType.PRODUCTION else EnvironmentConfig.EnvironmentType.STAGING
            )
        )
    }
    single<APIConfig> {
        APIConfigImpl()
    }

    // PROFILE MODULE
    single<BatteryStatusManager> {
        // The BatteryStatusListener bind exposes this same instance under that type.
        // SessionManagerImpl also receives it as its battery status listener.
        BatteryStatusManagerImpl(
            context = get<Context>(),
            statusDataReporter = get<StatusDataReporter>(),
            settings = get<SdkSettings>()
        )
    } bind BatteryStatusListener::class
    single<StatusDataReporter> {
        StatusDataReporterImpl(
            context = get<Context>(),
            sdkSettings = get<SdkSettings>(),
            api = get<API>(),
            internalToPublicMappers = get<InternalToPublicMappers>(),
            publicToInternalMappers = get<PublicToInternalMappers>(),
        )
    }

    // LOCATION MODULE
    single<IntervalDataFetcher> {
        // This is one of three definitions bound to ConnectivityStateListener, along with
        // FcmManager and WebSocketManager. A getAll on that type returns all three shared
        // instances.
        IntervalDataFetcherImpl(
            context = get<Context>(),
            api = get<API>(),
            publicToInternalMappers = get<PublicToInternalMappers>()
        )
    } bind ConnectivityStateListener::class
    single<LocationTracking> {
        LocationTrackingImpl(
            context = get<Context>(),
            sdkSettings = get<SdkSettings>(),
            api = get<API>(),
            publicToInternalMappers = get<PublicToInternalMappers>(),
            logger = get<EventLogger>()
        )
    }
    single<LocationTrackingCache> {
        LocationTrackingCacheImpl(
            logger = get<EventLogger>()
        )
    }
    single<LocationTrackingFacade> {
        LocationTrackingFacadeImpl(
            context = get<Context>(),
            sdkSettings = get<SdkSettings>(),
            internalToPublicMappers = get<InternalToPublicMappers>(),
            sessionRepository = get<SessionRepository>(),
            taskRepositoryBundle = get<TaskRepositoryBundle>(),
            organizationRepository = get<OrganizationRepository>(),
            locationSyncManager = get<LocationSyncManager>(),
            logger = get<EventLogger>(),
        )
    }
    single<LocationTrackingHelper> {
        LocationTrackingHelperImpl()
    }

    // UTILITY PROVIDERS
    single<InternalToPublicMappers> {
        // Both mapper singletons are shared by every consumer in this module rather than created
        // per use.
        InternalToPublicMappers()
    }
    single<PublicToInternalMappers> {
        PublicToInternalMappers()
    }

    // NOTIFICATION MODULE
    single<FcmManager> {
        FcmManager(
            context = get<Context>(),
            sdkSettings = get<SdkSettings>(),
            sessionCache = get<SessionCache>(),
            fcmTokenRepository = get<FcmTokenRepository>(),
            eventLogger = get<EventLogger>(),
        )
    } bind ConnectivityStateListener::class

    // DI IMPLEMENTATION PROVIDERS
    single<RepositoryManager> {
        RepositoryManagerImpl(
            context = get<Context>()
        )
    }
    single<ComponentsInitializer> {
        ComponentsInitializerImpl(
            context = get<Context>(),
            sessionRepository = get<SessionRepository>(),
            taskRepositoryBundle = get<TaskRepositoryBundle>(),
            coreDataRepository = get<CoreDataRepository>(),
            organizationRepository = get<OrganizationRepository>(),
            sdkSettings = get<SdkSettings>(),
            api = get<API>(),
            tasksCache = get<TasksCache>(),
            eventLogger = get<EventLogger>(),
        )
    }

    // SETTINGS MODULE
    single<SdkSettings> {
        SdkSettingsImpl(
            context = get<Context>(),
            sharedPreferencesContainer = get<SharedPreferencesContainer>()
        )
    }

    // SERVICES MODULE
    single<AnalyticsRepository> {
        AnalyticsRepositoryImpl(
            context = get<Context>(),
            sdkSettings = get<SdkSettings>()
        )
    }
    single<CompletedTasksRepository> {
        CompletedTasksRepositoryImpl(
            context = get<Context>(),
            databaseConnection = get<DatabaseConnection>(),
            tasksCache = get<TasksCache>(),
            eventLogger = get<EventLogger>()
        )
    }
    single<ConversationsRepository> {
        ConversationsRepositoryImpl(
            context = get<Context>(),
            currentSessionRepository = get<CurrentSessionRepository>(),
            sessionRepository = get<SessionRepository>(),
            sdkSettings = get<SdkSettings>()
        )
    }
    single<CoreDataRepository> {
        // The ServiceBundle is passed in as repositoryBundle, while other definitions here take a
        // TaskRepositoryBundle.
        CoreDataRepositoryImpl(
            context = get<Context>(),
            sessionRepository = get<SessionRepository>(),
            repositoryBundle = get<ServiceBundle>(),
            eventLogger = get<EventLogger>(),
            sdkSettings = get<SdkSettings>()
        )
    }
    single<DriverDiffBuilder> {
        DriverDiffBuilderImpl()
    }
    single<DriverRepository> {
        DriverRepositoryImpl(
            context = get<Context>(),
            sessionRepository = get<SessionRepository>(),
            driverCache = get<DriverCache>(),
            sdkSettings = get<SdkSettings>(),
            driverDiffBuilder = get<DriverDiffBuilder>()
        )
    }
    single<DriverCache> {
        DriverCacheImpl(
            logger = get<EventLogger>()
        )
    }
    single<OrganizationRepository> {
        OrganizationRepositoryImpl(
            context = get<Context>(),
            sessionRepository = get<SessionRepository>(),
            organizationCache = get<OrganizationCache>(),
            sdkSettings = get<SdkSettings>()
        )
    }
    single<OrganizationCache> {
        OrganizationCacheImpl(
            context = get<Context>(),
            logger = get<EventLogger>()
        )
    }
    single<SessionRepository> {
        // The Interceptor bind lets an OkHttp client resolve the session repository as an
        // interceptor. Both lookups return the same instance that the repositories and managers
        // hold.
        SessionRepositoryImpl(
            sdkSettings = get<SdkSettings>(),
            localSessionStore = get<LocalSessionStore>(),
            sessionService = get<SessionService>(),
            authManager = get<AuthManager>(),
        )
    } bind Interceptor::class
    single<SessionCache> {
        SessionCacheImpl(
            context = get<Context>(),
            logger = get<EventLogger>()
        )
    }
    single<LocalSessionStore> {
        LocalSessionStoreImpl(
            sdkSettings = get<SdkSettings>()
        )
    }
    single<TasksRepository> {
        TasksRepositoryImpl(
            dispatchedApi = get<DispatchedApi>(),
            authManager = get<AuthManager>(),
            eventLogger = get<EventLogger>()
        )
    }
    single<AttachmentUploadNotifier> {
        AttachmentUploadNotifierImpl(
            sessionRepository = get<SessionRepository>(),
            repositoryBundle = get<TaskRepositoryBundle>()
        )
    }
    single<TasksCache> {
        TasksCacheImpl(
            context = get<Context>(),
            logger = get<EventLogger>(),
            attachmentUploadNotifier = get<AttachmentUploadNotifier>()
        )
    }

    // CHAT CLIENT MODULE
    single<ChatService> {
        ChatService(
            api = get<API>(),
            sdkSettings = get<SdkSettings>()
        )
    }
    single<PrivateSDKManagerImpl> {
        PrivateSDKManagerImpl(
            context = get<Context>(),
            chatService = get<ChatService>(),
            sdkSettings = get<SdkSettings>()
        )
    } bind PrivateSDKManager::class
    // Two separate OkHttpClient definitions are chosen by name here. Swapping the qualifiers would
    // give the ping role and the dispatched role each other's client.
    single<WebSocketManager> {
        WebSocketManagerImpl(
            chatService = get<ChatService>(),
            settings = get<SdkSettings>(),
            logger = get<EventLogger>(),
            pingOkHttpClient = get<OkHttpClient>(named(OKHTTP_CLIENT_PING)),
            dispatchedOkHttpClient = get<OkHttpClient>(named(DISPATCHED_OKHTTP_CLIENT))
        )
    } bind ConnectivityStateListener::class
    single<DiffUpdateMessageProcessor> {
        // updateProcessors collects every definition bound to BaseUpdateProcessor. A new processor
        // is picked up only if its definition adds that bind; without it, the processor is left
        // out with no error.
        DiffUpdateMessageProcessorImpl(
            context = get<Context>(),
            coroutineScope = get<CoroutineScope>(),
            sharedFlowWrapper = get<SharedFlowWrapper>(),
            updateProcessors = getAll<BaseUpdateProcessor>(),
            tasksCache = get<TasksCache>(),
            driverCache = get<DriverCache>(),
            organizationCache = get<OrganizationCache>(),
        )
    }
    // The bind exposes this singleton as a BaseUpdateProcessor as well as under its own type. That
    // is what puts it in the list handed to DiffUpdateMessageProcessorImpl.
    single<DestinationDiffUpdateProcessor> {
        DestinationDiffUpdateProcessor(
            context = get<Context>(),
            mapper = get<PublicToInternalMappers>(),
            repositoryManager = get<RepositoryManager>(),
            eventLogger = get<EventLogger>()
        )
    } bind BaseUpdateProcessor::class
    single<RecipientDiffUpdateProcessor> {
        RecipientDiffUpdateProcessor(
            context = get<Context>(),
            mapper = get<PublicToInternalMappers>(),
            repositoryManager = get<RepositoryManager>(),
            eventLogger = get<EventLogger>()
        )
    } bind BaseUpdateProcessor::class
    single<TaskDiffUpdateProcessor> {
        TaskDiffUpdateProcessor(
            context = get<Context>(),
            mapper = get<PublicToInternalMappers>(),
            repositoryManager = get<RepositoryManager>(),
            eventLogger = get<EventLogger>()
        )
    } bind BaseUpdateProcessor::class
    single<VehicleDiffUpdateProcessor> {
        VehicleDiffUpdateProcessor(
            context = get<Context>(),
            mapper = get<PublicToInternalMappers>(),
            repositoryManager = get<RepositoryManager>(),
            eventLogger = get<EventLogger>()
        )
    } bind BaseUpdateProcessor::class
    single<WorkerDiffUpdateProcessor> {
        WorkerDiffUpdateProcessor(
            context = get<Context>(),
            mapper = get<PublicToInternalMappers>(),
            repositoryManager = get<RepositoryManager>(),
            eventLogger = get<EventLogger>()
        )
    } bind BaseUpdateProcessor::class

    // MANAGERS MODULE
    single<CoreManagerImpl> {
        // The manager is registered under its concrete class and bound to the public interface, so
        // resolving either type yields the same instance. The other managers below follow the same
        // pattern.
        CoreManagerImpl(
            context = get<Context>(),
            sessionRepository = get<SessionRepository>(),
            coreDataRepository = get<CoreDataRepository>(),
            sdkSettings = get<SdkSettings>(),
            eventLogger = get<EventLogger>()
        )
    } bind CoreManager::class
    single<DriverManagerImpl> {
        // addErrorToQueue forwards to queueError only when the manager invokes the lambda, not
        // while this definition is being built.
        DriverManagerImpl(
            context = get<Context>(),
            sessionRepository = get<SessionRepository>(),
            driverRepository = get<DriverRepository>(),
            organizationRepository = get<OrganizationRepository>(),
            locationTrackingFacade = get<LocationTrackingFacade>(),
            helper = get<LocationTrackingHelper>(),
            organizationCache = get<OrganizationCache>(),
            settings = get<SdkSettings>(),
            api = get<API>(),
            internalToPublicMappers = get<InternalToPublicMappers>(),
            publicToInternalMappers = get<PublicToInternalMappers>(),
            addErrorToQueue = { queueError(it) },
        )
    } bind DriverManager::class
    single<TelrinexFcmManagerImpl> {
        TelrinexFcmManagerImpl(
            context = get<Context>(),
            fcmManager = get<FcmManager>()
        )
    } bind TelrinexFcmManager::class
    single<SessionManagerImpl> {
        // The binds make this one instance answer lookups for both SessionManager and
        // ModelFetchCallback. Building it also resolves the websocket, FCM, interval fetcher and
        // location facade singletons if they do not exist yet.
        SessionManagerImpl(
            context = get<Context>(),
            sessionRepository = get<SessionRepository>(),
            driverRepository = get<DriverRepository>(),
            organizationRepository = get<OrganizationRepository>(),
            sdkSettings = get<SdkSettings>(),
            eventLogger = get<EventLogger>(),
            batteryStatusStateListener = get<BatteryStatusManager>(),
            webSocketManager = get<WebSocketManager>(),
            fcmManager = get<FcmManager>(),
            intervalDataFetcher = get<IntervalDataFetcher>(),
            locationTrackingFacade = get<LocationTrackingFacade>(),
            completedTasksRepository = get<CompletedTasksRepository>()
        )
    } binds arrayOf(SessionManager::class, ModelFetchCallback::class)
    single<TasksManagerImpl> {
        TasksManagerImpl(
            context = get<Context>(),
            taskRepositoryBundle = get<TaskRepositoryBundle>(),
            sessionRepository = get<SessionRepository>(),
            completedTasksRepository = get<CompletedTasksRepository>(),
            analyticsRepository = get<AnalyticsRepository>(),
            sdkSettings = get<SdkSettings>()
        )
    } bind TasksManager::class
}
