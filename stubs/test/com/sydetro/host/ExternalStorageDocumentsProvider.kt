/*
 * Host stand-in for Android's external-storage documents provider (authority
 * com.android.externalstorage.documents), which Robolectric lacks. It is backed by a real folder:
 * document id "primary:<path>" is that path under the shared storage directory, and documents are
 * queried, listed, created, renamed, deleted and opened as files.
 */
package com.sydetro.host

import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import android.database.MatrixCursor
import android.os.CancellationSignal
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.Root
import android.provider.DocumentsProvider
import java.io.File
import java.io.FileNotFoundException

class ExternalStorageDocumentsProvider : DocumentsProvider() {
    private val root: File get() = Environment.getExternalStorageDirectory()

    private fun fileOf(documentId: String): File {
        val path = documentId.removePrefix("primary:")
        val file = if (path.isEmpty()) root else File(root, path)
        if (!file.exists()) throw FileNotFoundException(documentId)
        return file
    }

    private fun idOf(file: File): String = "primary:" + file.relativeTo(root).path

    private fun addRow(cursor: MatrixCursor, file: File) {
        // Every row reports application/octet-stream for files, and the same write, delete and
        // rename flags for files and folders, with no create flag on folders. Android's
        // external-storage provider takes the type from the file extension and sets the flags for
        // each document.
        cursor.newRow()
            .add(Document.COLUMN_DOCUMENT_ID, idOf(file))
            .add(Document.COLUMN_DISPLAY_NAME, file.name)
            .add(Document.COLUMN_SIZE, file.length())
            .add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
            .add(Document.COLUMN_MIME_TYPE, if (file.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream")
            .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE or Document.FLAG_SUPPORTS_DELETE or Document.FLAG_SUPPORTS_RENAME)
    }

    private fun cursor(projection: Array<out String>?) = MatrixCursor(projection ?: DEFAULT_PROJECTION)

    override fun onCreate() = true

    override fun queryRoots(projection: Array<out String>?): Cursor =
        MatrixCursor(projection ?: arrayOf(Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID)).apply {
            newRow().add(Root.COLUMN_ROOT_ID, "primary").add(Root.COLUMN_DOCUMENT_ID, "primary:")
        }

    override fun queryDocument(documentId: String, projection: Array<out String>?): Cursor =
        cursor(projection).apply { addRow(this, fileOf(documentId)) }

    override fun queryChildDocuments(parentDocumentId: String, projection: Array<out String>?, sortOrder: String?): Cursor =
        cursor(projection).apply { fileOf(parentDocumentId).listFiles()?.sortedBy { it.name }?.forEach { addRow(this, it) } }

    override fun isChildDocument(parentDocumentId: String, documentId: String): Boolean =
        fileOf(documentId).canonicalPath.startsWith(fileOf(parentDocumentId).canonicalPath + File.separator)

    override fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
        val file = File(fileOf(parentDocumentId), displayName)
        // A name that is already taken is reused as it is, and a failed create goes unnoticed.
        // Android's provider picks a unique name such as "a (1).txt" instead.
        if (mimeType == Document.MIME_TYPE_DIR) file.mkdirs() else file.createNewFile()
        return idOf(file)
    }

    override fun renameDocument(documentId: String, displayName: String): String {
        val file = fileOf(documentId)
        val renamed = File(file.parentFile, displayName)
        if (!file.renameTo(renamed)) throw IllegalStateException("rename failed: $documentId")
        return idOf(renamed)
    }

    override fun deleteDocument(documentId: String) {
        if (!fileOf(documentId).deleteRecursively()) throw IllegalStateException("delete failed: $documentId")
    }

    override fun openDocument(documentId: String, mode: String, signal: CancellationSignal?): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(documentId), ParcelFileDescriptor.parseMode(mode))

    companion object {
        const val AUTHORITY = "com.android.externalstorage.documents"
        private val DEFAULT_PROJECTION = arrayOf(
            Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE,
            Document.COLUMN_LAST_MODIFIED, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS,
        )
    }
}

/**
 * Android's ContentResolver queries a documents provider with query arguments in a Bundle;
 * Robolectric's calls the older form, which DocumentsProvider refuses. This hands it on.
 */
@Implements(DocumentsProvider::class)
class ShadowDocumentsProvider {
    @RealObject
    private lateinit var provider: DocumentsProvider

    @Implementation
    protected fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? =
        provider.query(uri, projection, null as Bundle?, null)
}
