/*
 * Must run before any React Native code, because everything after it depends on the native
 * libraries it loads.
 */
package com.facebook.react

import android.content.Context
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

/**
 * React Native's Gradle plugin writes this class for every app; a Maven build holds it itself.
 * Loads React Native's native libraries, then its new architecture.
 */
object ReactNativeApplicationEntryPoint {
  @JvmStatic
  fun loadReactNative(context: Context) {
    // SoLoader has to be set up before load(), which loads libraries through it. The mapping
    // resolves names of libraries merged into shared objects.
    SoLoader.init(context, OpenSourceMergedSoMapping)
    DefaultNewArchitectureEntryPoint.load()
  }
}
