// Stand-in for React Native's com.facebook.react.bridge.ReadableMap (a JavaScript object read from native code).
package com.facebook.react.bridge

interface ReadableMap {
    fun getString(name: String): String?
    fun getArray(name: String): ReadableArray?
    fun getMap(name: String): ReadableMap?
    fun getBoolean(name: String): Boolean
    fun getDouble(name: String): Double
    fun toHashMap(): HashMap<String, Any?>
}
