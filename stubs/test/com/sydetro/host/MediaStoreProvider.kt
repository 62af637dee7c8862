/*
 * Host stand-in for Android's MediaStore provider (authority "media"), which Robolectric lacks:
 * an inserted Downloads entry becomes a file under the shared storage folder at its RELATIVE_PATH
 * and DISPLAY_NAME, and opening the entry's URI opens that file.
 */
package com.sydetro.host

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

class MediaStoreProvider : ContentProvider() {
    private val entries = mutableMapOf<Long, File>()

    private fun fileOf(uri: Uri): File? = entries[ContentUris.parseId(uri)]

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val name = values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: return null
        val folder = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) ?: Environment.DIRECTORY_DOWNLOADS
        val file = File(File(Environment.getExternalStorageDirectory(), folder), name)
        file.parentFile?.mkdirs()
        file.createNewFile()
        val id = entries.size + 1L
        entries[id] = file
        return ContentUris.withAppendedId(uri, id)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? =
        fileOf(uri)?.let { ParcelFileDescriptor.open(it, ParcelFileDescriptor.parseMode(mode)) }

    /**
     * Projection, selection and sort order are ignored, and only _ID and DATA come back, unlike
     * Android's MediaStore, which honours them.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
        MatrixCursor(arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA)).apply {
            fileOf(uri)?.let { addRow(arrayOf<Any>(ContentUris.parseId(uri), it.path)) }
        }

    override fun getType(uri: Uri): String? = null

    /**
     * Updates and deletes change nothing and report zero rows, unlike Android's MediaStore, which
     * applies them.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
}
