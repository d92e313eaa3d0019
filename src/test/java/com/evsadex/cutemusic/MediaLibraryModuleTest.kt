/*
 * Exercises MediaLibraryModule's folder, track, cover and lyrics calls against the stub MediaStore
 * provider. Each test inserts rows through the content resolver, calls the module through settle
 * and checks the bridge maps it resolves with. Files the module reads or writes live in a
 * temporary folder or the app's cache directory.
 */
package com.evsadex.cutemusic

import android.content.ContentValues
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.provider.MediaStore.Audio.Media
import com.evsadex.cutemusic.stubs.MediaStoreProvider
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.ReadableArray
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MediaLibraryModuleTest {
  @get:Rule val temporary = TemporaryFolder()
  private val application = RuntimeEnvironment.getApplication()
  /**
   * Registered under MediaStore's authority, the stub receives the module's queries, and the tests
   * fill its thumbnails map directly.
   */
  private val store = Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
  private val module = MediaLibraryPackage().createNativeModules(BridgeReactContext(application))
    .single() as MediaLibraryModule

  // Adds a track at a path under the shared storage root, its folder given as RELATIVE_PATH
  // unless that is null; tags are stored as MediaStore would report them.
  private fun add(relative: String?, name: String, vararg tags: Pair<String, Any>, data: String? = null) {
    application.contentResolver.insert(Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
      relative?.let { put(Media.RELATIVE_PATH, it) }
      // An explicit data path lets a test give a track with no RELATIVE_PATH, or one that points
      // at a real temporary file.
      put(Media.DATA, data ?: "/storage/emulated/0/${relative.orEmpty()}$name")
      tags.forEach { (column, value) -> put(column, value.toString()) }
    })
  }

  private fun ReadableArray.maps() = (0 until size()).map { getMap(it)!! }

  @Test
  fun foldersCountsTheTracksBelowEachFolder() {
    add("Music/Zed/", "a.mp3")
    add("Music/Zed/Live/", "b.mp3")
    // c.mp3 has no RELATIVE_PATH, yet it is counted under Music/alpha/, so its folder is taken
    // from the DATA path.
    add(null, "c.mp3", data = "/storage/emulated/0/Music/alpha/c.mp3")
    add("Podcasts/", "d.mp3")

    val folders = (settle(module::folders) as ReadableArray).maps()
      .map { it.getString("path") to it.getInt("count") }
    // Every folder counts the tracks in all its subfolders, so Music/ holds a, b and c, 3 in all.
    // Music/alpha/ sorts before Music/Zed/, so the order ignores case, since plain string order
    // would put Z first.
    assertEquals(
      listOf("Music/" to 3, "Music/alpha/" to 1, "Music/Zed/" to 2, "Music/Zed/Live/" to 1, "Podcasts/" to 1),
      folders,
    )
  }

  @Test
  fun tracksListsTheFolderWithItsTags() {
    add("Music/Zed/", "a.mp3", Media._ID to 5, Media.ALBUM_ID to 9, Media.TITLE to "Song",
      Media.ARTIST to "<unknown>", Media.ALBUM to "Record", Media.TRACK to 2005,
      Media.DURATION to 61500, Media.IS_MUSIC to 1, Media.IS_PODCAST to 0)
    add("Podcasts/", "d.mp3", Media._ID to 6)

    // The folder is given with a leading slash, and paths come back relative to it. The Podcasts
    // track is left out.
    val tracks = (settle { module.tracks("/Music/", it) } as ReadableArray).maps()
    val track = tracks.single()
    assertEquals(5.0, track.getDouble("id"), 0.0)
    assertEquals(9.0, track.getDouble("albumId"), 0.0)
    assertEquals("Zed/a.mp3", track.getString("path"))
    assertEquals("Song", track.getString("title"))
    // MediaStore's "<unknown>" artist comes back as an empty string.
    assertEquals("", track.getString("artist"))
    assertEquals("Record", track.getString("album"))
    assertEquals(2, track.getInt("disc"))
    assertEquals(5, track.getInt("track"))
    assertEquals(61.5, track.getDouble("duration"), 0.0)
    // Only IS_MUSIC is set, so the kinds list holds just music.
    assertEquals(listOf("music"), track.getArray("kinds")!!.toArrayList())
  }

  @Test
  fun coverCachesServedArtPerAlbum() {
    add("Music/", "a.mp3", Media._ID to 1, Media.ALBUM_ID to 7)
    add("Music/", "b.mp3", Media._ID to 2, Media.ALBUM_ID to 7)
    add("Music/", "c.mp3", Media._ID to 3)
    // Only track 1 is given a thumbnail: a 300×300 PNG, larger than the 256 asked for.
    store.thumbnails[1] = ByteArrayOutputStream().also {
      Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    val art = settle { module.cover(1.0, 7.0, 256.0, it) } as String
    val file = File(Uri.parse(art).path!!)
    // Art is cached per album and size, and it is written as JPEG whatever format the source image
    // had.
    assertEquals(File(application.cacheDir, "covers/album-7-256.jpg"), file)
    assertEquals(listOf(0xFF, 0xD8), file.readBytes().take(2).map { it.toInt() and 0xFF }) // a JPEG
    // Track 2 has no thumbnail of its own, so the same URI can only come from album 7's cache
    // file.
    assertEquals(art, settle { module.cover(2.0, 7.0, 256.0, it) })

    // Track 3 has no album id, so 0 is passed. With no art found, the call resolves null yet
    // leaves an empty per-song file behind.
    assertNull(settle { module.cover(3.0, 0.0, 256.0, it) })
    assertEquals(0L, File(application.cacheDir, "covers/song-3-256.jpg").also { assertTrue(it.exists()) }.length())
  }

  @Test
  fun lyricsReadsTheSidecarBesideTheAudio() {
    val song = temporary.newFile("song.mp3")
    File(temporary.root, "song.lrc").writeText("[00:01.00]Hello")
    File(temporary.root, "song.txt").writeText("plain")
    add(null, "song.mp3", Media._ID to 1, data = song.path)
    add(null, "bare.mp3", Media._ID to 2, data = temporary.newFile("bare.mp3").path)

    // The .lrc file wins over the .txt file with the same base name.
    assertEquals("[00:01.00]Hello", settle { module.lyrics(1.0, it) })
    assertNull(settle { module.lyrics(2.0, it) })
    // Id 3 is not in the store at all, and it also gives null rather than a rejection.
    assertNull(settle { module.lyrics(3.0, it) })
  }
}
