// Stand-in for React Native's com.facebook.react.ReactNativeHost (lists the app's packages; holds their modules).
package com.facebook.react

import android.app.Application
import com.facebook.react.bridge.NativeModule

abstract class ReactNativeHost(val application: Application) {
    abstract fun getPackages(): List<ReactPackage>

    /** The native modules ReactActivityDelegate.onCreate created from the packages, in order. */
    val nativeModules: MutableList<NativeModule> = mutableListOf()
}
