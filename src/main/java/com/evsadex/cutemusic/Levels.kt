/*
 * Decodes the first audio track of a URI and reduces it to one byte per meter reading, frame by
 * frame. analyse pulls compressed samples through MediaExtractor and MediaCodec and passes every
 * decoded PCM value to sample(), which sums each interleaved group into per-channel totals and a
 * mono ring buffer. Once perFrame groups have been counted, frame() writes the RMS, peak and
 * spectrum bytes and then clears the totals. configure must run before any samples arrive, and it
 * runs again when the decoder reports its real output format. The three byte streams are finally
 * returned as Base64 inside a JSON object.
 */
package com.evsadex.cutemusic

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.util.Base64
import com.facebook.react.bridge.ReactApplicationContext
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONException
import org.json.JSONObject

// Meters, not art. For each 50ms of audio: RMS and peak per channel as -2×dB,
// and 32 log-spaced bands of peak level, likewise, between 30Hz and 16kHz.
// Frame #i describes time [i*50ms, (i+1)*50ms) from the start of the file.

internal class Levels(
    private val context: ReactApplicationContext,
    private val uri: Uri,
) {
    companion object {
        const val INTERVAL = 50
        const val BANDS = 32
        const val LOW = 30.0
        const val HIGH = 16000.0
        const val FLOOR = -60.0
        const val SPECTRUM_FLOOR = -90.0
        /**
         * FFT must stay a power of two, because fft() relies on bit reversal and doubling block
         * sizes; at 44100Hz each of its 512 usable bins spans about 43Hz.
         */
        const val FFT = 1024
    }

    /**
     * rms and peak receive two bytes per frame (index 0, then index 1), and spectrum receives
     * BANDS bytes per frame.
     */
    private val rms = ByteArrayOutputStream()
    private val peak = ByteArrayOutputStream()
    private val spectrum = ByteArrayOutputStream()
    private var rate = 44100
    private var channels = 2
    /**
     * Index 0 is the first channel; every later channel is folded into index 1 through
     * min(channel, 1).
     */
    private val sums = DoubleArray(2)
    private val peaks = DoubleArray(2)
    private var perFrame = 0
    private var counted = 0
    private var channel = 0
    private var mono = 0.0
    private val ring = DoubleArray(FFT)
    /**
     * ringAt is both the next slot to write and the oldest sample held, so the ring always holds
     * the latest FFT mono values.
     */
    private var ringAt = 0
    /**
     * Hann window. Dividing by windowSum / 2 lets a full-scale sine centred on a bin read about
     * 0dB.
     */
    private val window = DoubleArray(FFT) { i -> 0.5 - 0.5 * cos(2 * Math.PI * i / (FFT - 1)) }
    private val windowSum = window.sum()
    private val re = DoubleArray(FFT)
    private val im = DoubleArray(FFT)
    private var edges = doubleArrayOf()

    /**
     * Clamps to [floor, 0] dB and stores half-dB steps as a positive number: -12.3dB gives 25,
     * +3dB gives 0, and NaN (silence) gives 120 for FLOOR or 180 for SPECTRUM_FLOOR.
     */
    private fun dbToByte(value: Double, floor: Double) =
        if (value.isNaN()) (-floor * 2).toInt() else (min(0.0, max(floor, value)) * -2).roundToInt()

    private fun configure(sampleRate: Int, channelCount: Int) {
        rate = sampleRate
        channels = max(1, channelCount)
        // perFrame counts sample groups (one value per channel) per frame: 44100Hz gives 2205 and
        // 48000Hz gives 2400.
        perFrame = max(1, rate * INTERVAL / 1000)
        // Band edges are spaced evenly in log2 from 30Hz to 16kHz, roughly 0.28 octave (×1.22) per
        // band.
        edges = DoubleArray(BANDS + 1) { i ->
            val lo = ln(LOW) / ln(2.0)
            val hi = ln(HIGH) / ln(2.0)
            2.0.pow(lo + (hi - lo) * i / BANDS)
        }
    }

    /**
     * Called once per interleaved value. The group's mono average is written to the ring only
     * after its last channel; for example, stereo 0.5 and -0.1 gives 0.2.
     */
    private fun sample(value: Double) {
        val index = min(channel, 1)
        sums[index] += value * value
        peaks[index] = max(peaks[index], abs(value))
        mono += value
        channel++
        if (channel < channels) return
        // Mono input is copied into index 1 as well, so both channel meters show the same level.
        if (channels == 1) {
            sums[1] += value * value
            peaks[1] = max(peaks[1], abs(value))
        }
        ring[ringAt] = mono / channels
        ringAt = (ringAt + 1) % FFT
        mono = 0.0
        channel = 0
        if (++counted >= perFrame) frame()
    }

    private fun frame() {
        for (i in 0..1) {
            // RMS dB is the mean square over counted groups: a mean square of 0.25 gives -6.02dB,
            // stored as 12. An all-zero frame gives NaN, stored as 120.
            rms.write(dbToByte(if (sums[i] > 0) 10 * log10(sums[i] / counted) else Double.NaN, FLOOR))
            peak.write(dbToByte(if (peaks[i] > 0) 20 * log10(peaks[i]) else Double.NaN, FLOOR))
            sums[i] = 0.0
            peaks[i] = 0.0
        }
        counted = 0

        // Unrolls the ring from oldest to newest so the window lines up with time. Before FFT
        // samples have arrived, the unfilled slots are still zero.
        for (i in 0 until FFT) {
            re[i] = ring[(ringAt + i) % FFT] * window[i]
            im[i] = 0.0
        }
        fft()
        // Works out to rate / FFT; only the first half of the output (positive frequencies) is
        // turned into bins.
        val binHz = rate / 2.0 / (FFT / 2)
        val bins = DoubleArray(FFT / 2) { i ->
            val amplitude = sqrt(re[i] * re[i] + im[i] * im[i]) * 2 / windowSum
            if (amplitude > 0) 20 * log10(amplitude) else SPECTRUM_FLOOR
        }
        for (band in 0 until BANDS) {
            // start and end are band edges measured in bins. At 44100Hz every band below roughly
            // 200Hz is narrower than one bin.
            val start = edges[band] / binHz
            val end = edges[band + 1] / binHz
            val value = if (end - start < 1) {
                // Below an FFT bin per band: interpolate between the bins
                // straddling the center, or neighbouring low bands land on one bin.
                val position = min(FFT / 2 - 1.001, max(0.0, (start + end) / 2 - 0.5))
                val floor = position.toInt()
                bins[floor] + (bins[floor + 1] - bins[floor]) * (position - floor)
            } else {
                // Wider bands take the loudest bin from floor(start) up to ceil(end) - 1, capped
                // at the last bin. A band that lies wholly above Nyquist gets an empty loop and
                // reads SPECTRUM_FLOOR.
                val highest = min(FFT / 2, ceil(end).toInt())
                var loudest = SPECTRUM_FLOOR
                for (i in start.toInt() until highest) loudest = max(loudest, bins[i])
                loudest
            }
            spectrum.write(dbToByte(value, SPECTRUM_FLOOR))
        }
    }

    /**
     * In-place radix-2 FFT over re and im: a bit-reversal reorder, then butterflies at lengths 2,
     * 4, … FFT. The twiddle is advanced by complex multiplication instead of calling cos and sin
     * for every element.
     */
    private fun fft() {
        var j = 0
        // j follows bit-reverse(i) by adding one with the carry running from the top bit down.
        // Swapping only when i < j swaps each pair once.
        for (i in 1 until FFT) {
            var bit = FFT / 2
            while (j and bit != 0) {
                j = j xor bit
                bit = bit shr 1
            }
            j = j xor bit
            if (i < j) {
                var swap = re[i]; re[i] = re[j]; re[j] = swap
                swap = im[i]; im[i] = im[j]; im[j] = swap
            }
        }
        var length = 2
        while (length <= FFT) {
            val phase = -2 * Math.PI / length
            val stepRe = cos(phase)
            val stepIm = sin(phase)
            var block = 0
            while (block < FFT) {
                var twiddleRe = 1.0
                var twiddleIm = 0.0
                for (i in 0 until length / 2) {
                    val a = block + i
                    val b = a + length / 2
                    val productRe = re[b] * twiddleRe - im[b] * twiddleIm
                    val productIm = re[b] * twiddleIm + im[b] * twiddleRe
                    re[b] = re[a] - productRe
                    im[b] = im[a] - productIm
                    re[a] += productRe
                    im[a] += productIm
                    val nextRe = twiddleRe * stepRe - twiddleIm * stepIm
                    twiddleIm = twiddleIm * stepRe + twiddleRe * stepIm
                    twiddleRe = nextRe
                }
                block += length
            }
            length = length shl 1
        }
    }

    @Throws(IOException::class, InterruptedException::class, JSONException::class)
    fun analyse(): JSONObject {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(context, uri, null)
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: -1
            val format = if (track < 0) null else extractor.getTrackFormat(track)
            if (track < 0 || format == null) throw IllegalStateException("no audio")

            extractor.selectTrack(track)
            configure(
                format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                format.getInteger(MediaFormat.KEY_CHANNEL_COUNT),
            )
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            codec.configure(format, null, null, 0)
            codec.start()
            var inputDone = false
            var outputDone = false
            var floatPcm = false
            val info = MediaCodec.BufferInfo()

            while (!outputDone) {
                // Lets another thread cancel decoding; the finally block still releases the codec
                // and extractor.
                if (Thread.currentThread().isInterrupted) throw InterruptedException()
                if (!inputDone) {
                    val input = codec.dequeueInputBuffer(10_000)
                    if (input >= 0) {
                        val buffer = codec.getInputBuffer(input)!!
                        val size = extractor.readSampleData(buffer, 0)
                        // A negative size means the extractor has no samples left. A single empty
                        // end-of-stream buffer is queued, and feeding then stops.
                        if (size < 0) {
                            codec.queueInputBuffer(input, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            codec.queueInputBuffer(input, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                // Both dequeue calls wait at most 10,000 microseconds. Negative results other than
                // a format change are ignored, and the loop tries again.
                val output = codec.dequeueOutputBuffer(info, 10_000)
                if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    val next = codec.outputFormat
                    configure(next.getInteger(MediaFormat.KEY_SAMPLE_RATE), next.getInteger(MediaFormat.KEY_CHANNEL_COUNT))
                    // Without this key the output is read as 16-bit shorts, each divided by 32768
                    // to fall in [-1, 1).
                    floatPcm = next.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                        next.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_FLOAT
                } else if (output >= 0) {
                    val buffer = codec.getOutputBuffer(output)!!.order(ByteOrder.LITTLE_ENDIAN)
                    buffer.position(info.offset)
                    // Limits the view to the valid bytes that the decoder reported for this
                    // buffer.
                    buffer.limit(info.offset + info.size)
                    if (floatPcm) {
                        val samples = buffer.asFloatBuffer()
                        while (samples.hasRemaining()) sample(samples.get().toDouble())
                    } else {
                        val samples = buffer.asShortBuffer()
                        while (samples.hasRemaining()) sample(samples.get() / 32768.0)
                    }
                    codec.releaseOutputBuffer(output, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outputDone = true
                }
            }
        } finally {
            codec?.stop()
            codec?.release()
            extractor.release()
        }

        return JSONObject().apply {
            put("version", 1)
            put("interval", INTERVAL)
            // Two rms bytes per frame. Trailing samples that never fill perFrame are not written.
            put("frames", rms.size() / 2)
            put("rms", Base64.encodeToString(rms.toByteArray(), Base64.NO_WRAP))
            put("peak", Base64.encodeToString(peak.toByteArray(), Base64.NO_WRAP))
            put("bands", BANDS)
            put("low", LOW)
            put("high", HIGH)
            put("spectrum", Base64.encodeToString(spectrum.toByteArray(), Base64.NO_WRAP))
        }
    }
}
