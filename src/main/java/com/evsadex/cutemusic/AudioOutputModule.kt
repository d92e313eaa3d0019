package com.evsadex.cutemusic

import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaRouter2
import android.os.Build
import android.provider.Settings
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil

// Names the output media is playing through and opens the system's output picker.

class AudioOutputModule(
    context: ReactApplicationContext,
) : ReactContextBaseJavaModule(context) {

    /**
     * JavaScript finds this module under this name, so renaming it breaks every caller.
     */
    override fun getName() = "AudioOutput"

    // The system's own output switcher on 14+, else the media output panel
    // or, failing that, settings.
    @ReactMethod
    fun showPicker() {
        val context = reactApplicationContext
        // Starting activities and the output switcher happens on the UI thread, so this call
        // returns before any picker opens.
        UiThreadUtil.runOnUiThread {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                try {
                    // True means the switcher is showing; false or a throw falls through to the
                    // intents below.
                    if (MediaRouter2.getInstance(context).showSystemOutputSwitcher()) return@runOnUiThread
                } catch (e: Exception) {
                    // Fall back below.
                }
            }
            // From 30 the media output panel, else Bluetooth settings.
            val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Intent("android.settings.panel.action.MEDIA_OUTPUT").putExtra(
                    "com.android.settings.panel.extra.PACKAGE_NAME",
                    context.packageName,
                )
            } else {
                Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
            }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // FLAG_ACTIVITY_NEW_TASK is set because the application context starts the intent when
            // no activity is current.
            try {
                (context.currentActivity ?: context).startActivity(intent)
            } catch (e: Exception) {
                // Sound settings are the last resort. If this also fails, the call does nothing
                // and reports nothing.
                try {
                    context.startActivity(
                        Intent(Settings.ACTION_SOUND_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                } catch (e: Exception) {}
            }
        }
    }

    @ReactMethod
    fun current(promise: Promise) {
        try {
            // A missing AudioManager throws here and lands in the catch, which resolves null.
            val audio = reactApplicationContext.getSystemService(AudioManager::class.java)!!
            val device =
                // Where media is routed, when the system can say; otherwise
                // the likeliest connected output.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Only the first routed device is used. An empty route, or no matching output,
                    // falls back to likeliest().
                    audio.getAudioDevicesForAttributes(
                        AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build(),
                    ).firstOrNull()?.let { routed ->
                        // The routed device is matched to its entry in the
                        // output list by type and, when it has one, address.
                        audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).firstOrNull { candidate ->
                            candidate.type == routed.type &&
                                (routed.address.isEmpty() || candidate.address == routed.address)
                        }
                    } ?: likeliest(audio)
                } else likeliest(audio)
            // When no device is found at all, the result is still "Phone speaker"; null means only
            // that an error occurred.
            promise.resolve(device?.let(::label) ?: "Phone speaker")
        } catch (error: Exception) {
            // Errors resolve null instead of rejecting, so JavaScript never sees an exception from
            // this call.
            promise.resolve(null)
        }
    }

    // The connected output most likely in use: Bluetooth first, then USB,
    // wired, HDMI and the built-in speaker.
    private fun likeliest(audio: AudioManager): AudioDeviceInfo? {
        val ranked = listOf(
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_BLE_HEADSET,
            AudioDeviceInfo.TYPE_BLE_SPEAKER,
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_USB_DEVICE,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_HDMI,
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
        )
        // With A2DP and the built-in speaker both present, A2DP wins (index 0 against 8). Null
        // only when no output has a listed type.
        return audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .filter { it.type in ranked }
            .minByOrNull { ranked.indexOf(it.type) }
    }

    // Best name we can give. The speaker and wired headphones answer by kind;
    // the rest by product name unless it is blank or the phone's own model.
    private fun label(device: AudioDeviceInfo): String {
        // A product name equal to Build.MODEL counts as no name, so the type fallback below
        // applies.
        val name = device.productName
            ?.toString()
            ?.takeIf { it.isNotBlank() && it != Build.MODEL }
        return when (device.type) {
            // The earpiece is reported as the speaker too.
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "Phone speaker"
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_WIRED_HEADSET -> "Headphones"
            AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_USB_DEVICE ->
                name ?: "USB audio"
            // Any other unnamed type, including ones that are not Bluetooth, is labelled
            // "Bluetooth".
            AudioDeviceInfo.TYPE_HDMI -> name ?: "HDMI"
            else -> name ?: "Bluetooth"
        }
    }
}
