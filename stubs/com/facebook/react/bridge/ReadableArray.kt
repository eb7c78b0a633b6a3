// Stand-in for React Native's com.facebook.react.bridge.ReadableArray (a JavaScript array read from native code).
package com.facebook.react.bridge

interface ReadableArray {
    /** Nested maps come back as HashMap and nested arrays as ArrayList. */
    fun toArrayList(): ArrayList<Any?>
}
