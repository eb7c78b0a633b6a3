package com.pelrovo.worker

import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.bridge.plain
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays the JavaScript side: launches the app against the backend stand-in, then runs the script given by
 * -Dscript, one step a line: a module method with its arguments as JSON (`login {"phoneNumber": …}`,
 * `getTaskById "t1"`), `location <latitude> <longitude>`, or `wait <seconds>`. Prints every promise's result and
 * every event the module emits, one line each. Started by the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class JsSideExample {
    private val gson = GsonBuilder().serializeNulls().create()

    @Test
    fun run() {
        val script = File(System.getProperty("script") ?: "examples/login.txt").readLines()
        val server = WorkerApp.startServer()
        try {
            val module = WorkerApp.launch()
            // The user has allowed the app location and location is on, as going on duty needs.
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)
            shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            module.reactApplicationContext.deviceEventEmitter =
                RCTDeviceEventEmitter { name, data -> println("event $name ${gson.toJson(plain(data))}") }
            for (line in script.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
                val name = line.substringBefore(' ')
                val rest = line.substringAfter(' ', "")
                when (name) {
                    "wait" -> WorkerApp.runFor((rest.toDouble() * 1000).toLong())
                    "location" -> feedLocation(rest.split(' ').map { it.toDouble() })
                    else -> call(module, name, if (rest.isEmpty()) JsonArray() else JsonParser.parseString("[$rest]").asJsonArray)
                }
                WorkerApp.runFor(200)
            }
        } finally {
            server.shutdown()
        }
    }

    private fun call(module: Any, name: String, json: JsonArray) {
        val method = module.javaClass.methods.first { it.name == name }
        var settled = false
        val promise = object : Promise {
            override fun resolve(value: Any?) { settled = true; println("$name -> resolve ${gson.toJson(plain(value))}") }
            override fun reject(code: String, message: String?) { settled = true; println("$name -> reject $code $message") }
        }
        val args = method.parameterTypes.mapIndexed { i, type ->
            if (type == Promise::class.java) promise else toArgument(json[i], type)
        }
        println("> $name $json")
        method.invoke(module, *args.toTypedArray())
        if (method.parameterTypes.contains(Promise::class.java)) WorkerApp.runUntil(30000) { settled }
    }

    private fun toArgument(json: JsonElement?, type: Class<*>): Any? = when {
        json == null || json.isJsonNull -> null
        type == ReadableMap::class.java -> toMap(json)
        type == Boolean::class.javaPrimitiveType || type == Boolean::class.javaObjectType -> json.asBoolean
        type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> json.asInt
        type == Double::class.javaPrimitiveType -> json.asDouble
        else -> json.asString
    }

    private fun toMap(json: JsonElement): WritableNativeMap = WritableNativeMap().apply {
        for ((key, value) in json.asJsonObject.entrySet()) when {
            value.isJsonNull -> putString(key, null)
            value.isJsonObject -> putMap(key, toMap(value))
            value.isJsonArray -> putArray(key, WritableNativeArray().apply { value.asJsonArray.forEach { pushMap(toMap(it)) } })
            value.asJsonPrimitive.isBoolean -> putBoolean(key, value.asBoolean)
            value.asJsonPrimitive.isNumber -> putDouble(key, value.asDouble)
            else -> putString(key, value.asString)
        }
    }

    private fun feedLocation(coordinates: List<Double>) {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = coordinates[0]; longitude = coordinates[1]; accuracy = 5f; time = System.currentTimeMillis()
        }
        shadowOf(manager).simulateLocation(fix)
        println("location ${coordinates[0]} ${coordinates[1]}")
    }
}
