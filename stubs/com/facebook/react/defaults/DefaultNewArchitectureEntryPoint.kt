// Stand-in for React Native's com.facebook.react.defaults.DefaultNewArchitectureEntryPoint (new-architecture flags).
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
    val fabricEnabled: Boolean = false
}
