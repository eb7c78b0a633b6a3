/*
 * Holds an organization's settings and offers typed lookups into its untyped maps (billing,
 * driverAppConfig, config, enabledFeatures). Each lookup falls back to a fixed default when a key
 * is missing or holds a value of the wrong type.
 */
package com.telrinex.sdk.internal.models.data

import com.telrinex.sdk.internal.api.responseObjects.TaskCompletionReasonInt

data class OrganizationInt(
    val id: String,
    val name: String,
    val image: String?,
    val country: String,
    val driverSupportEmail: String?,
    val timeCreated: Long = 0,
    val timeLastModified: Long = 0,
    val driverAppConfig: Map<String, Any?>,
    val config: Map<String, Any?>,
    val enabledFeatures: Map<String,Boolean>,
    val billing: Map<String, Any?>,
    val taskCompletionReasons: List<TaskCompletionReasonInt>
){

    fun getAnalyticsMaxDuration(): Long {
        // Only a Double value counts, and it is truncated: 45.9 gives 45, while a missing key or
        // an Int value gives 30.
        return if( billing.containsKey("analyticsPeriodDuration") && billing["analyticsPeriodDuration"] is Double)  return (billing["analyticsPeriodDuration"] as Double).toLong()
        else 30
    }

    fun getConfigPropertyBool(key:String, defaultValue:Boolean):Boolean {
        var value = defaultValue
        if( driverAppConfig.containsKey(key) && driverAppConfig[key] is Boolean) value = driverAppConfig[key] as Boolean
       return value
    }

    @Suppress("EnumEntryName")
    enum class ConfigPropertyDynamic {
        UNKNOWN,
        REQUIRED,
        DISABLED,
        OPTIONAL
    }

    fun getConfigPropertyDynamic(key:String):ConfigPropertyDynamic {
        return try {
            // A missing key or a non-String value fails the cast, and a String that is not exactly
            // an entry name (case-sensitive) fails valueOf; both return UNKNOWN.
            ConfigPropertyDynamic.valueOf(driverAppConfig[key] as String)
        }catch (exp: Exception) { ConfigPropertyDynamic.UNKNOWN }
    }

    fun getOrgConfigPropertyDynamic(key:String):String {
        val value = if( config.containsKey(key) && config[key] is String) config[key] as String else "UNKNOWN"
        return value

    }

    fun isFeatureEnabled(feature:String):Boolean {
        // Only an explicit true enables a feature; a missing key gives false.
        return if( enabledFeatures.containsKey(feature)) enabledFeatures[feature] == true; else false
    }


}
