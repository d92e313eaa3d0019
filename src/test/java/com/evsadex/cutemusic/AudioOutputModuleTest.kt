/*
 * Checks, under Robolectric, how AudioOutputModule names the current output and how it opens the
 * system output picker. The shadowed AudioManager is given fake devices, and each answer is read
 * through settle, which waits for the module's promise. The module is taken from its package, as
 * React Native would build it, so a break in that wiring also fails here.
 */
package com.evsadex.cutemusic

import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import com.facebook.react.bridge.BridgeReactContext
import com.google.common.collect.ImmutableList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

@RunWith(RobolectricTestRunner::class)
class AudioOutputModuleTest {
    private val application = RuntimeEnvironment.getApplication()
    /**
     * single() fails the test if the package ever registers more or fewer than one module.
     */
    private val module = AudioOutputPackage().createNativeModules(BridgeReactContext(application))
        .single() as AudioOutputModule
    private val audio = shadowOf(application.getSystemService(AudioManager::class.java))

    private fun device(type: Int) = AudioDeviceInfoBuilder.newBuilder().setType(type).build()

    @Test
    fun currentNamesTheLikeliestOutput() {
        val bluetooth = device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
        val speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
        // Bluetooth is listed after the speaker and no routing is set, yet Bluetooth is expected,
        // so list order alone does not decide the answer.
        audio.setOutputDevices(listOf(speaker, bluetooth))
        assertEquals("Bluetooth", settle(module::current))

        audio.setOutputDevices(listOf(speaker))
        assertEquals("Phone speaker", settle(module::current))
    }

    @Test
    fun currentPrefersTheRoutedOutput() {
        val speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
        audio.setOutputDevices(listOf(device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP), speaker))
        // Here Bluetooth comes first in the device list, but media usage is routed to the speaker,
        // and that routing wins.
        audio.setAudioDevicesForAttributes(
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build(),
            ImmutableList.of(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)),
        )
        assertEquals("Phone speaker", settle(module::current))
    }

    @Test
    fun showPickerOpensTheMediaOutputPanel() {
        module.showPicker()
        // Idling the main looper runs anything showPicker queued there before the started activity
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        val intent: Intent = shadowOf(application).nextStartedActivity
        assertEquals("android.settings.panel.action.MEDIA_OUTPUT", intent.action)
        assertEquals(
            application.packageName,
            intent.getStringExtra("com.android.settings.panel.extra.PACKAGE_NAME"),
        )
    }
}
