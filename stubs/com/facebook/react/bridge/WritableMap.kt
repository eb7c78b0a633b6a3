// Stand-in for React Native's com.facebook.react.bridge.WritableMap (a JavaScript object built by native code).
package com.facebook.react.bridge

interface WritableMap : ReadableMap {
    fun putString(key: String, value: String?)
    fun putBoolean(key: String, value: Boolean)
    fun putDouble(key: String, value: Double)
    fun putInt(key: String, value: Int)
    fun putMap(key: String, value: ReadableMap?)
    fun putArray(key: String, value: ReadableArray?)
}
