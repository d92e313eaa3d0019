/*
 * Drives setLight against a Robolectric activity and reads both bar flags back through that
 * window's insets controller.
 */
package com.evsadex.cutemusic

import android.app.Activity
import android.os.Looper
import androidx.core.view.WindowCompat
import com.facebook.react.bridge.BridgeReactContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SystemBarsModuleTest {
    @Test
    fun setLightTurnsBothBarsLightThenDark() {
        val context = BridgeReactContext(RuntimeEnvironment.getApplication())
        val module = SystemBarsPackage().createNativeModules(context).single() as SystemBarsModule
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // onHostResume makes the activity the context's current one. Without it, setLight would
        // find no window and do nothing.
        context.onHostResume(activity)
        val bars = WindowCompat.getInsetsController(activity.window, activity.window.decorView)

        // Setting true before false means the second pass checks a real change rather than a
        // default value.
        for (light in listOf(true, false)) {
            module.setLight(light)
            // The change is posted to the UI thread, so the main looper is idled before the flags
            // are read.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(light, bars.isAppearanceLightStatusBars)
            assertEquals(light, bars.isAppearanceLightNavigationBars)
        }
    }
}
