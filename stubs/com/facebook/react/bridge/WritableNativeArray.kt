// Stand-in for React Native's com.facebook.react.bridge.WritableNativeArray, kept in a plain ArrayList.
package com.facebook.react.bridge

class WritableNativeArray : WritableArray {
    private val values = ArrayList<Any?>()

    override fun pushMap(map: ReadableMap?) { values.add(map) }

    override fun toArrayList(): ArrayList<Any?> = values.mapTo(ArrayList()) { plain(it) }

    override fun toString(): String = toArrayList().toString()
}
