// Stand-in for React Native's com.facebook.react.bridge.WritableNativeMap, kept in a plain LinkedHashMap.
package com.facebook.react.bridge

class WritableNativeMap : WritableMap {
    private val values = LinkedHashMap<String, Any?>()

    override fun putString(key: String, value: String?) { values[key] = value }
    override fun putBoolean(key: String, value: Boolean) { values[key] = value }
    override fun putDouble(key: String, value: Double) { values[key] = value }
    /**
     * Keeps the value as an Int, so toHashMap gives an Integer here, unlike React Native, whose
     * native map holds every number as a double and gives a Double.
     */
    override fun putInt(key: String, value: Int) { values[key] = value }
    override fun putMap(key: String, value: ReadableMap?) { values[key] = value }
    override fun putArray(key: String, value: ReadableArray?) { values[key] = value }

    override fun getString(name: String): String? = values[name] as String?
    override fun getArray(name: String): ReadableArray? = values[name] as ReadableArray?
    override fun getMap(name: String): ReadableMap? = values[name] as ReadableMap?
    override fun getBoolean(name: String): Boolean = values[name] as Boolean
    override fun getDouble(name: String): Double = (values[name] as Number).toDouble()

    override fun toHashMap(): HashMap<String, Any?> = values.mapValuesTo(HashMap()) { (_, value) -> plain(value) }

    override fun toString(): String = toHashMap().toString()
}

/** A nested map or array as a plain HashMap or ArrayList; any other value as it is. */
internal fun plain(value: Any?): Any? = when (value) {
    is ReadableMap -> value.toHashMap()
    is ReadableArray -> value.toArrayList()
    else -> value
}
