/*
 * Supplies the React packages that the app's host starts with.
 */
package com.facebook.react

import android.app.Application
import com.facebook.react.shell.MainReactPackage

/**
 * React Native's Gradle plugin writes this class for every app; a Maven build holds it itself.
 * The app uses no third-party native libraries, so React Native's own package is the only one.
 */
class PackageList(application: Application) {
  /**
   * Each read builds a new list, so anything a caller adds does not carry into later reads.
   */
  val packages: MutableList<ReactPackage>
    get() = mutableListOf(MainReactPackage())
}
