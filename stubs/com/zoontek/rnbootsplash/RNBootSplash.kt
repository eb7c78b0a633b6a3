// Stand-in for react-native-bootsplash's com.zoontek.rnbootsplash.RNBootSplash (applies the splash theme).
package com.zoontek.rnbootsplash

import android.app.Activity

object RNBootSplash {
    @JvmStatic
    fun init(activity: Activity, themeResId: Int) = activity.setTheme(themeResId)
}
