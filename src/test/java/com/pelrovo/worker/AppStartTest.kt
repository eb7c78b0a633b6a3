/*
 * Robolectric tests of SDK startup. One runs the androidx startup provider, then checks the
 * manager singletons, every registered Koin type, the base URL property and a write and read
 * through the analytics DAO. The other makes asset reads fail and checks how the initializer
 * reports it.
 */
package com.pelrovo.worker

import android.content.ContextWrapper
import android.content.res.AssetManager
import androidx.startup.InitializationProvider
import com.telrinex.sdk.internal.TelrinexInitializer
import com.telrinex.sdk.internal.SdkKoinHolder
import com.telrinex.sdk.internal.repository.TelrinexRoomDatabase
import com.telrinex.sdk.internal.repository.analytics.cache.AnalyticsEntity
import com.telrinex.sdk.internal.unreleasedInterfaces.PrivateSDKManager
import com.telrinex.sdk.managers.CoreManager
import com.telrinex.sdk.managers.DriverManager
import com.telrinex.sdk.managers.SessionManager
import com.telrinex.sdk.managers.TasksManager
import com.telrinex.sdk.managers.TelrinexFcmManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.FileNotFoundException

@RunWith(RobolectricTestRunner::class)
@OptIn(org.koin.core.annotation.KoinInternalApi::class)
class AppStartTest {

    @Test
    fun startingTheAppRunsTheInitializerAndBuildsTheWholeGraph() {
        // Setting up the startup provider under this authority runs the registered initializers,
        // which must leave a Koin instance for requireKoin to return.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.pelrovo.worker.androidx-startup")
        val koin = SdkKoinHolder.requireKoin()
        listOf(CoreManager.instance, DriverManager.instance, SessionManager.instance, TasksManager.instance,
            TelrinexFcmManager.instance, PrivateSDKManager.instance).forEach { assertNotNull(it) }
        // Resolves each distinct primary type among the registered definitions, which fails on any
        // definition whose dependencies cannot be built; the simple name labels a null result.
        koin.instanceRegistry.instances.values.map { it.beanDefinition.primaryType }.distinct()
            .forEach { assertNotNull(it.simpleName, koin.get<Any>(it)) }
        assertEquals("http://127.0.0.1:8089/api/", koin.getProperty<String>("baseUrl"))

        val dao = koin.get<TelrinexRoomDatabase>().getAnalyticsDao()
        // An analytics row for period "week" from 1 to 2; reading the "week" flow back as exactly
        // this one-item list shows the table exists and the DAO returns the fields it stored.
        val entity = AnalyticsEntity("week", 1L, 2L, "{}")
        runBlocking {
            dao.insertData(entity)
            assertEquals(listOf(entity), dao.getAnalyticsFlow("week").first())
        }
    }

    @Test
    fun aMissingPropertiesFileStopsTheStartWithItsCause() {
        val noProperties = object : ContextWrapper(RuntimeEnvironment.getApplication()) {
            override fun getAssets(): AssetManager = throw FileNotFoundException("telrinex.properties")
        }
        // With assets unreadable, create must throw IllegalStateException with the
        // FileNotFoundException kept as its cause.
        val error = assertThrows(IllegalStateException::class.java) { TelrinexInitializer().create(noProperties) }
        assertTrue(error.cause is FileNotFoundException)
    }
}
