// Stand-in for React Native's com.facebook.react.bridge.ReactContextBaseJavaModule (base class of native modules).
package com.facebook.react.bridge

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule
