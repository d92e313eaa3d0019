/*
 * Checks the level analysis that MediaLibraryModule runs on a decoded track, using Robolectric's
 * extractor and codec shadows in place of real media. A synthetic stereo sine is registered for a
 * content URI, and its levels are read back through settle as JSON. The JSON holds a frame count
 * and base64 byte arrays. The test then shows that a second request is answered from a cache file
 * and that a file without audio is rejected.
 */
package com.evsadex.cutemusic

import android.content.ContentUris
import android.media.MediaFormat
import android.provider.MediaStore
import android.util.Base64
import com.facebook.react.bridge.BridgeReactContext
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class LevelsTest {
    private val context = BridgeReactContext(RuntimeEnvironment.getApplication())
    private val module = MediaLibraryPackage().createNativeModules(context).single() as MediaLibraryModule

    // Registers a track for the id's content URI, decoded by a codec that copies PCM through.
    private fun track(id: Long, format: MediaFormat, bytes: ByteArray) {
        val uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, uri), format, bytes)
        // The two sizes are the input and output buffer sizes, and the lambda copies each input
        // buffer unchanged, so the module receives the test's PCM as its decoded audio.
        ShadowMediaCodec.addDecoder(
            format.getString(MediaFormat.KEY_MIME)!!,
            ShadowMediaCodec.CodecConfig(4096, 4096) { input, output -> output.put(input) },
        )
    }

    private fun decode(field: String, levels: JSONObject) =
        Base64.decode(levels.getString(field), Base64.DEFAULT).map { it.toInt() and 0xFF }

    @Test
    fun levelsMeasuresAStereoSineAndCachesIt() {
        // 1 s at 44100 Hz: a 940 Hz sine at half scale (-6.02 dB peak, -9.03 dB RMS) on the left,
        // silence on the right.
        val pcm = ByteBuffer.allocate(44100 * 4).order(ByteOrder.LITTLE_ENDIAN)
        // Each sample frame takes 4 bytes, two little-endian 16-bit channels, so one second needs
        // 44100 × 4 bytes.
        for (i in 0 until 44100) {
            // A sine's RMS is its peak divided by √2, a further 3.01 dB down, which gives the
            // -9.03 dB in the comment above.
            pcm.putShort((16384 * sin(2 * PI * 940 * i / 44100)).roundToInt().toShort()).putShort(0)
        }
        track(1, MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 44100, 2), pcm.array())

        // The promise resolves to a JSON string, which is parsed here to reach the frame count and
        // the base64 fields.
        val levels = JSONObject(settle { module.levels(1.0, 1234.0, it) } as String)
        assertEquals(20, levels.getInt("frames"))
        // chunked(2) pairs each frame's left and right byte. A steady tone gives 20 identical
        // pairs, and the silent right channel reads 120 in both fields.
        assertEquals(List(20) { listOf(18, 120) }, decode("rms", levels).chunked(2))
        assertEquals(List(20) { listOf(12, 120) }, decode("peak", levels).chunked(2))
        // 940 Hz lies in band 17, which runs from about 843 Hz to 1026 Hz.
        val lastFrame = decode("spectrum", levels).takeLast(Levels.BANDS)
        assertEquals(17, lastFrame.indexOf(lastFrame.min()))

        // The cache file is named after the two numbers passed to levels.
        val cache = File(context.cacheDir, "levels/1-1234.json")
        assertTrue(cache.isFile)
        // After reset no track is registered, so the second call can only answer from the cache
        // file, and it must return the same JSON text.
        ShadowMediaExtractor.reset()
        assertEquals(levels.toString(), settle { module.levels(1.0, 1234.0, it) })
    }

    @Test
    fun levelsRejectsAFileWithoutAudio() {
        track(2, MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 64), ByteArray(64))
        // arguments[1] is the message handed to reject after its code.
        assertEquals("no audio", (settle { module.levels(2.0, 1.0, it) } as Rejected).arguments[1])
    }
}
