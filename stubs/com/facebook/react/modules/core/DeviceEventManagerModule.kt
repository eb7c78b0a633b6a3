// Stand-in for React Native's com.facebook.react.modules.core.DeviceEventManagerModule (its device event emitter).
package com.facebook.react.modules.core

class DeviceEventManagerModule {
    /** The JavaScript side's receiver of device events. */
    fun interface RCTDeviceEventEmitter {
        fun emit(eventName: String, data: Any?)
    }
}
