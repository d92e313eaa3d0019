/*
 * Exposes one bridge call that picks dark or light icons for both system bars. The JavaScript
 * caller passes a flag, and the change is applied on the UI thread to the current activity's
 * window.
 */
package com.evsadex.cutemusic

import androidx.core.view.WindowCompat
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil

// Sets the icon colour of the status and navigation bars, which the interface is drawn under.

class SystemBarsModule(
    context: ReactApplicationContext,
) : ReactContextBaseJavaModule(context) {

    /**
     * JavaScript finds this module under this name, so renaming it breaks every caller.
     */
    override fun getName() = "SystemBars"

    // Light bars (true) carry dark icons, dark bars (false) light ones. With no current activity
    // the call does nothing.
    @ReactMethod
    fun setLight(light: Boolean) {
        // Bridge methods run off the UI thread, but window appearance has to change on it, so the
        // work is posted there.
        UiThreadUtil.runOnUiThread {
            val window = reactApplicationContext.currentActivity?.window ?: return@runOnUiThread
            WindowCompat.getInsetsController(window, window.decorView).apply {
                isAppearanceLightStatusBars = light
                isAppearanceLightNavigationBars = light
            }
        }
    }
}
