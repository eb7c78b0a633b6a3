// Stand-in for React Native's com.facebook.react.bridge.Promise (settles a JavaScript promise).
package com.facebook.react.bridge

interface Promise {
    fun resolve(value: Any?)
    fun reject(code: String, message: String?)
}
