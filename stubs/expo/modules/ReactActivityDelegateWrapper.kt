// Stand-in for Expo's expo.modules.ReactActivityDelegateWrapper (wraps the app's ReactActivityDelegate).
package expo.modules

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

class ReactActivityDelegateWrapper(activity: ReactActivity, val isNewArchitectureEnabled: Boolean, private val delegate: ReactActivityDelegate) :
    ReactActivityDelegate(activity, null) {
    /**
     * Only onCreate reaches the delegate, unlike Expo's wrapper.
     */
    override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
}
