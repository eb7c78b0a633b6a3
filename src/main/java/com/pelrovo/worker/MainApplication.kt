/*
 * Starts the app's React Native host and supplies its package list, which holds only the Telrinex
 * SDK package.
 */
package com.pelrovo.worker

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.pelrovo.onfleetsdk.RNTelrinexSDKPackage

class MainApplication : Application(), ReactApplication {
    override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
        override fun getPackages() = listOf(RNTelrinexSDKPackage())
    }
}
