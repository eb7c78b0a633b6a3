// Stand-in for React Native's com.facebook.react.ReactActivityDelegate (starts the React host for an activity).
package com.facebook.react

import android.app.Activity
import android.os.Bundle
import com.facebook.react.bridge.ReactApplicationContext

open class ReactActivityDelegate(val activity: Activity?, val mainComponentName: String?) {
    /** Creates the app's native modules once per host, as React Native's one instance does, and initializes them. */
    open fun onCreate(savedInstanceState: Bundle?) {
        val host = (activity!!.application as ReactApplication).reactNativeHost
        if (host.nativeModules.isNotEmpty()) return
        val context = ReactApplicationContext(host.application)
        host.getPackages().flatMapTo(host.nativeModules) { it.createNativeModules(context) }
        host.nativeModules.forEach { it.initialize() }
    }
}
