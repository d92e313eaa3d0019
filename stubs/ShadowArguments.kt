// Stand-in, for tests only: React Native's Arguments builds maps and arrays in native code (JNI),
// which cannot load on a JVM. Under Robolectric this shadow hands out React Native's own
// Java-only map and array instead.
package com.evsadex.cutemusic.stubs

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    @JvmStatic @Implementation fun createMap(): WritableMap = JavaOnlyMap()

    @JvmStatic @Implementation fun createArray(): WritableArray = JavaOnlyArray()

    @JvmStatic @Implementation fun fromList(list: List<*>): WritableArray = JavaOnlyArray.from(list)
  }
}
