package com.evsadex.cutemusic

import android.content.ContentUris
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Size
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.roundToInt

// Reads the device's own audio catalogue from MediaStore: folders, tracks,
// cover art behind an on-disk cache, sidecar lyrics and loudness levels.
class MediaLibraryModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {

  override fun getName() = "MediaLibrary"

  private data class Track(
    val id: Long, val albumId: Long, val title: String, val artist: String,
    val albumArtist: String, val albumName: String, val year: Int, val track: Int,
    val seconds: Double, val dir: String, val file: String, val path: String,
    val genre: String, val modified: Long, val kinds: List<String>
  )

  // Kind name to its MediaStore flag column; the newer flags are only added on
  // the API levels that have them.
  private val kindColumns = mutableListOf("music" to "is_music", "podcast" to "is_podcast",
    "ringtone" to "is_ringtone", "notification" to "is_notification", "alarm" to "is_alarm")
    .apply {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) add("audiobook" to "is_audiobook")
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) add("recording" to "is_recording")
    }

  private fun relativeOf(relative: String?, data: String) =
    relative?.takeIf(String::isNotEmpty)
      ?: Regex("^/storage/(?:emulated/\\d+|[^/]+)/(.*/)?[^/]*$").find(data)
        ?.groupValues?.get(1).orEmpty()

  private fun uri(id: Long) =
    ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)

  private val analyser: ExecutorService = Executors.newSingleThreadExecutor()
  private val worker: ExecutorService = Executors.newFixedThreadPool(2)

  // Library queries, covers and lyrics share the worker pool; level analysis
  // runs on its own single thread.

  override fun invalidate() {
    analyser.shutdownNow()
    worker.shutdownNow()
    super.invalidate()
  }

  private fun Cursor.text(column: String): String {
    val i = getColumnIndex(column)
    return if (i < 0 || isNull(i)) "" else getString(i).orEmpty()
  }

  private fun Cursor.number(column: String): Long {
    val i = getColumnIndex(column)
    return if (i < 0 || isNull(i)) 0 else getLong(i)
  }

  private fun rows(): List<Track> {
    val columns = mutableListOf(
      MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM_ID,
      MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
      MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.YEAR,
      MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.DURATION,
      MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DATA,
      MediaStore.Audio.Media.DATE_MODIFIED, MediaStore.Audio.Media.ALBUM_ARTIST
    )
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) columns.add(MediaStore.Audio.Media.RELATIVE_PATH)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) columns.add(MediaStore.Audio.Media.GENRE)
    columns.addAll(kindColumns.map { it.second })

    val out = mutableListOf<Track>()
    val cursor = try {
      context.contentResolver.query(
        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns.toTypedArray(), null, null, null
      )
    } catch (e: IllegalArgumentException) {
      // Retry without ALBUM_ARTIST when the projection is rejected.
      columns.remove(MediaStore.Audio.Media.ALBUM_ARTIST)
      context.contentResolver.query(
        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns.toTypedArray(), null, null, null
      )
    }

    // MediaStore reports missing tags as "<unknown>"; treat those as empty.
    val clean = { value: String -> if (value == "<unknown>") "" else value }
    cursor?.use {
      while (it.moveToNext()) {
        val path = it.text(MediaStore.Audio.Media.DATA)
        val id = it.number(MediaStore.Audio.Media._ID)
        val albumId = it.number(MediaStore.Audio.Media.ALBUM_ID)
        val title = it.text(MediaStore.Audio.Media.TITLE)
        val artist = clean(it.text(MediaStore.Audio.Media.ARTIST))
        val albumArtist = clean(it.text(MediaStore.Audio.Media.ALBUM_ARTIST))
        val albumName = clean(it.text(MediaStore.Audio.Media.ALBUM))
        val year = it.number(MediaStore.Audio.Media.YEAR).toInt()
        val track = it.number(MediaStore.Audio.Media.TRACK).toInt()
        val seconds = it.number(MediaStore.Audio.Media.DURATION) / 1000.0
        val relative = relativeOf(
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) it.text(MediaStore.Audio.Media.RELATIVE_PATH) else null,
          path
        )
        val name = it.text(MediaStore.Audio.Media.DISPLAY_NAME).ifEmpty {
          path.substringAfterLast('/')
        }
        val genre = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) it.text(MediaStore.Audio.Media.GENRE) else ""
        val modified = it.number(MediaStore.Audio.Media.DATE_MODIFIED)
        val kinds = kindColumns.filter { (_, col) -> it.number(col) != 0L }.map { (kind) -> kind }
        out.add(Track(id, albumId, title, artist, albumArtist, albumName, year, track, seconds,
          relative, name, path, genre, modified, kinds))
      }
    }
    return out
  }

  // Folder list as { path, count }, counting the tracks below each prefix.
  @ReactMethod
  fun folders(promise: Promise) = worker.execute {
    try {
      val counts = sortedMapOf<String, Int>(String.CASE_INSENSITIVE_ORDER)
      rows().forEach { track ->
        val parts = track.dir.split('/').filter(String::isNotEmpty)
        for (depth in 1..parts.size) {
          val prefix = parts.take(depth).joinToString("/") + "/"
          counts[prefix] = (counts[prefix] ?: 0) + 1
        }
      }
      val out = Arguments.createArray()
      counts.forEach { (path, count) ->
        out.pushMap(Arguments.createMap().apply {
          putString("path", path)
          putInt("count", count)
        })
      }
      promise.resolve(out)
    } catch (e: Exception) {
      promise.reject("folders", e.message, e)
    }
  }

  // Tracks whose folder starts with the given one.
  @ReactMethod
  fun tracks(folder: String, promise: Promise) = worker.execute {
    try {
      val prefix = folder.trimStart('/')
      val out = Arguments.createArray()
      rows().forEach { track ->
        if (!track.dir.startsWith(prefix, ignoreCase = true)) return@forEach
        out.pushMap(Arguments.createMap().apply {
          putDouble("id", track.id.toDouble())
          putDouble("albumId", track.albumId.toDouble())
          // path is relative to the requested folder.
          putString("path", track.dir.substring(prefix.length) + track.file)
          putString("title", track.title)
          putString("artist", track.artist)
          putString("albumartist", track.albumArtist)
          putString("album", track.albumName)
          putString("genre", track.genre)
          putInt("year", track.year)
          // The store packs the disc number into the thousands of the track number.
          putInt("track", track.track % 1000)
          putInt("disc", track.track / 1000)
          putDouble("duration", track.seconds)
          putDouble("modified", track.modified.toDouble())
          putArray("kinds", Arguments.fromList(track.kinds))
        })
      }
      promise.resolve(out)
    } catch (e: Exception) {
      promise.reject("tracks", e.message, e)
    }
  }

  // Cover art resolved to a file:// URI, or null. Keyed by album when there is
  // one, so every track of an album shares one cache entry.
  @ReactMethod
  fun cover(id: Double, albumId: Double, size: Double, promise: Promise) = worker.execute {
    try {
      val box = size.roundToInt().coerceIn(64, 1024)
      val key = if (albumId > 0) "album-${albumId.toLong()}" else "song-${id.toLong()}"
      val file = File(context.cacheDir, "covers/$key-$box.jpg")
      if (file.exists()) {
        promise.resolve(if (file.length() > 0) Uri.fromFile(file).toString() else null)
        return@execute
      }
      file.parentFile?.mkdirs()

      var bitmap: Bitmap? = null
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        bitmap = try {
          context.contentResolver.loadThumbnail(uri(id.toLong()), Size(box, box), null)
        } catch (_: Exception) { null }
      }
      if (bitmap == null) {
        // Pre-29 (no loadThumbnail) or no thumbnail served: pull the embedded art.
        val retriever = MediaMetadataRetriever()
        try {
          retriever.setDataSource(context, uri(id.toLong()))
          val embedded = retriever.embeddedPicture
          if (embedded != null) {
            var sample = 1
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(embedded, 0, embedded.size, bounds)
            while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= box) sample *= 2
            bitmap = BitmapFactory.decodeByteArray(embedded, 0, embedded.size,
              BitmapFactory.Options().apply { inSampleSize = sample })
          }
        } catch (_: Exception) {
        } finally {
          retriever.release()
        }
      }

      if (bitmap == null) {
        file.writeBytes(ByteArray(0)) // negative-cache so misses don't re-query
        promise.resolve(null)
        return@execute
      }
      // Written aside and renamed into place, so a request for the same album never finds a
      // half-written cover and takes it for a miss.
      val part = File.createTempFile(key, ".part", file.parentFile)
      FileOutputStream(part).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 88, it) }
      part.renameTo(file)
      promise.resolve(Uri.fromFile(file).toString())
    } catch (e: Exception) {
      promise.resolve(null)
    }
  }

  // Lyrics from a sidecar file next to the audio, or null.
  @ReactMethod
  fun lyrics(id: Double, promise: Promise) = worker.execute {
    try {
      val track = rows().firstOrNull { it.id == id.toLong() }
      val path = track?.path
      if (path.isNullOrEmpty()) {
        promise.resolve(null)
        return@execute
      }
      val base = path.substringBeforeLast('.')
      for (ext in listOf(".lrc", ".LRC", ".txt")) {
        val sidecar = File(base + ext)
        try {
          if (sidecar.isFile) {
            promise.resolve(sidecar.readText())
            return@execute
          }
        } catch (_: Exception) {}
      }
      promise.resolve(null)
    } catch (_: Exception) {
      promise.resolve(null)
    }
  }

  // Loudness levels, analysed once and cached on disk, keyed by track id and
  // modification time.
  @ReactMethod
  fun levels(id: Double, modified: Double, promise: Promise) = analyser.execute {
    try {
      val key = id.toLong()
      val cache = File(context.cacheDir, "levels/$key-${modified.toLong()}.json")
      if (cache.exists()) {
        promise.resolve(cache.readText())
        return@execute
      }
      cache.parentFile?.mkdirs()
      val result = Levels(context, uri(key)).analyse().toString()
      // Written to a .part file first, then renamed into place.
      File(cache.path + ".part").apply { writeText(result); renameTo(cache) }
      promise.resolve(result)
    } catch (e: Exception) {
      promise.reject("levels", e.message, e)
    }
  }
}
