// Stand-in for React Native's com.facebook.react.bridge.ReactMethod (marks a module method JavaScript may call).
package com.facebook.react.bridge

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod
