/*
 * Builds and holds an SDK-only Koin container, kept apart from the global Koin context so SDK
 * lookups do not go through the host app's container. start must run first: it merges default URL
 * properties with overrides, registers the internal module and a module binding the caller's
 * config, dispatcher and database, a shared supervisor scope and a network monitor, then stores
 * the app. getKoin and requireKoin read that stored app afterwards.
 */
package com.telrinex.sdk.internal

import android.content.Context
import com.telrinex.internal.ConnectivityMonitor
import com.telrinex.internal.NetworkStateMonitor
import com.telrinex.internal.SdkModule
import com.telrinex.internal.SessionRepository
import com.telrinex.internal.internalModule
import com.telrinex.sdk.internal.repository.TelrinexRoomDatabase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.core.KoinApplication
import org.koin.core.component.KoinComponent
import org.koin.core.logger.Level
import org.koin.core.logger.Logger
import org.koin.dsl.koinApplication
import org.koin.dsl.module

/**
 * SDK-owned [KoinApplication] kept separate from [org.koin.core.context.GlobalContext].
 */
internal object SdkKoinHolder : KoinComponent {
    /**
     * Null until start assigns it; a later start call overwrites it.
     */
    private var koinApplication: KoinApplication? = null

    /**
     * Routes KoinComponent helpers such as get and inject to this container rather than the global
     * one.
     */
    override fun getKoin(): Koin = requireKoin()

    fun start(
        context: Context,
        telrinexSDKConfig: TelrinexSDKConfig,
        coroutinesDispatcherIO: CoroutineDispatcher,
        telrinexRoomDatabase: TelrinexRoomDatabase,
        propertyOverrides: Map<String, String> = emptyMap(),
    ): SdkKoinHolder {
        val app = koinApplication {
            logger(SilentKoinLogger(Level.NONE))
            androidContext(context)
            // Overrides come second in the map sum, so a key such as baseUrl in propertyOverrides
            // replaces the default.
            properties(
                mapOf(
                    "wsUrl" to "wss://api.example/stream",
                    "baseUrl" to "https://api.example/api/",
                ) + propertyOverrides,
            )
            modules(
                SdkModule().internalModule,
                module {
                    single { telrinexSDKConfig }
                    single<CoroutineScope> {
                        // SupervisorJob keeps one failed child from cancelling its siblings, and
                        // the handler logs failures that reach the scope.
                        CoroutineScope(SupervisorJob() + Dispatchers.IO + LoggingExceptionHandler(CoroutineExceptionHandler))
                    }
                    single { coroutinesDispatcherIO }
                    single<ConnectivityMonitor> { NetworkStateMonitor(context) }
                    single { telrinexRoomDatabase }
                },
            )
        }
        // Stored before the lookup below, so any getKoin call made while SessionRepository is
        // created already finds this container.
        koinApplication = app
        // Eagerly create the session repository once the container is in place.
        app.koin.get<SessionRepository>()
        return this
    }

    /**
     * Throws IllegalStateException until start has stored an application.
     */
    fun requireKoin(): Koin = koinApplication?.koin
        ?: error("Isolated KoinApplication has not been started")
}

/** Koin logger that prints nothing. */
private class SilentKoinLogger(level: Level) : Logger(level) {
    override fun display(level: Level, msg: String) = Unit
}
