/*
 * Registers a single native module, RNTelrinexSDKModule, built from the React bridge context.
 */
package com.pelrovo.onfleetsdk

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext

class RNTelrinexSDKPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext) = listOf(RNTelrinexSDKModule(reactContext))
}
