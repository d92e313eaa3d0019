/*
 * Starts React Native when the process is created and builds the React host from the autolinked
 * packages plus three packages of the app itself.
 */
package com.evsadex.cutemusic

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.ReactNativeHost
import com.facebook.react.defaults.DefaultReactHost

class MainApplication : Application(), ReactApplication {

    override val reactNativeHost: ReactNativeHost
        get() = super.reactNativeHost

    override fun onCreate() {
        super.onCreate()
        ReactNativeApplicationEntryPoint.loadReactNative(this)
    }

    /**
     * Built on first access, which comes after onCreate has loaded React Native.
     * AudioOutputPackage supplies the AudioOutput module defined in AudioOutputModule.
     */
    override val reactHost: ReactHost by lazy {
        val packages = PackageList(this).packages
        // The app's own native packages.
        packages.add(MediaLibraryPackage())
        packages.add(SystemBarsPackage())
        packages.add(AudioOutputPackage())
        DefaultReactHost.getDefaultReactHost(applicationContext, packages)
    }
}
