// Stand-in for React Native's com.facebook.react.bridge.WritableArray (a JavaScript array built by native code).
package com.facebook.react.bridge

interface WritableArray : ReadableArray {
    fun pushMap(map: ReadableMap?)
}
