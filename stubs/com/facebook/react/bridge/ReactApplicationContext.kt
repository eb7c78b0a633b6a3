// Stand-in for React Native's com.facebook.react.bridge.ReactApplicationContext (the context native modules get).
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter

open class ReactApplicationContext(base: Context) : ContextWrapper(base) {
    /** Receives the modules' device events; whoever plays the JavaScript side sets it. Drops events until then. */
    var deviceEventEmitter: RCTDeviceEventEmitter = RCTDeviceEventEmitter { _, _ -> }

    fun <T> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(deviceEventEmitter)
}
