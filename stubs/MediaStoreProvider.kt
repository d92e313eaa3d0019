// Stand-in, for tests only: Robolectric has no MediaStore provider. Registered for MediaStore's
// authority, this one keeps the audio rows a test inserts, answers a query with the columns it
// asks for (rejecting a column the audio table lacks, as MediaStore does) and serves a track's
// thumbnail where the test gave it one, as ContentResolver.loadThumbnail asks of a provider.
package com.evsadex.cutemusic.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.Audio.Media
import java.io.File
import java.io.FileNotFoundException

class MediaStoreProvider : ContentProvider() {
  private val columns = setOf(
    Media._ID, Media.ALBUM_ID, Media.TITLE, Media.ARTIST, Media.ALBUM, Media.ALBUM_ARTIST,
    Media.YEAR, Media.TRACK, Media.DURATION, Media.DISPLAY_NAME, Media.DATA, Media.DATE_MODIFIED,
    Media.RELATIVE_PATH, Media.GENRE, Media.IS_MUSIC, Media.IS_PODCAST, Media.IS_RINGTONE,
    Media.IS_NOTIFICATION, Media.IS_ALARM, Media.IS_AUDIOBOOK, Media.IS_RECORDING
  )
  private val rows = mutableListOf<ContentValues>()

  /** Encoded images by track id, served as that track's thumbnail. */
  val thumbnails = mutableMapOf<Long, ByteArray>()

  override fun onCreate() = true

  override fun insert(uri: Uri, values: ContentValues?): Uri {
    val row = ContentValues(values ?: ContentValues())
    if (!row.containsKey(Media._ID)) row.put(Media._ID, rows.size + 1L)
    rows.add(row)
    return ContentUris.withAppendedId(uri, row.getAsLong(Media._ID))
  }

  override fun query(
    uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
    sortOrder: String?
  ): Cursor {
    val asked = projection ?: columns.toTypedArray()
    asked.firstOrNull { it !in columns }?.let { throw IllegalArgumentException("Invalid column $it") }
    // Unlike MediaStore, this stub ignores the selection, its arguments, the sort order and any id
    // in the URI, so every inserted row comes back in insertion order.
    return MatrixCursor(asked).apply { rows.forEach { row -> addRow(asked.map(row::get)) } }
  }

  override fun openTypedAssetFile(uri: Uri, mimeTypeFilter: String, opts: Bundle?): AssetFileDescriptor {
    val image = thumbnails[ContentUris.parseId(uri)] ?: throw FileNotFoundException("No thumbnail for $uri")
    val file = File.createTempFile("thumbnail", null).apply { writeBytes(image); deleteOnExit() }
    return AssetFileDescriptor(
      ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH
    )
  }

  override fun getType(uri: Uri): String? = null

  /**
   * Updates and deletes change nothing and report 0 rows, where MediaStore would apply them.
   */
  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
}
