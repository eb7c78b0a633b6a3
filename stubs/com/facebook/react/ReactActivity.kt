// Stand-in for React Native's com.facebook.react.ReactActivity (an Activity that starts the app's React host).
package com.facebook.react

import android.app.Activity
import android.os.Bundle

abstract class ReactActivity : Activity() {
    abstract fun getMainComponentName(): String

    /** Kotlin reads the Java original's getter as a property; this gives the stand-in that form too. */
    val mainComponentName: String @JvmName("mainComponentNameProperty") get() = getMainComponentName()

    open fun createReactActivityDelegate(): ReactActivityDelegate = ReactActivityDelegate(this, getMainComponentName())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        createReactActivityDelegate().onCreate(savedInstanceState)
    }
}
