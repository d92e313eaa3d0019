// Stand-in, for tests only: Robolectric's ImageDecoder shadow decodes streams but not file
// descriptors, and ContentResolver.loadThumbnail opens the image a provider serves through one
// (nCreate(FileDescriptor, long, boolean, Source) on Android 15). This reads that descriptor as a
// stream and hands it on to the shadow's own stream decoder.
package com.evsadex.cutemusic.stubs

import android.graphics.ImageDecoder
import java.io.FileDescriptor
import java.io.FileInputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowImageDecoder

@Implements(value = ImageDecoder::class, isInAndroidSdk = false)
class ShadowImageDecoderFd : ShadowImageDecoder() {
  companion object {
    /**
     * Ignores length and preferAnimation and reads to the descriptor's end, while the platform
     * keeps to length.
     */
    @JvmStatic @Implementation(minSdk = 35)
    fun nCreate(fd: FileDescriptor, length: Long, preferAnimation: Boolean, source: ImageDecoder.Source): ImageDecoder =
      ImageDecoder_nCreateInputStream(FileInputStream(fd), ByteArray(0), source)
  }
}
