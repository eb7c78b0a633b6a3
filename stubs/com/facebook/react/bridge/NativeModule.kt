// Stand-in for React Native's com.facebook.react.bridge.NativeModule (what a ReactPackage creates).
package com.facebook.react.bridge

interface NativeModule {
    fun getName(): String
    fun initialize() {}
    fun invalidate() {}
}
