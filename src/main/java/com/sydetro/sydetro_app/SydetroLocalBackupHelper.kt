/*
 * Connects a Flutter method channel to Android's Storage Access Framework for local backups. It
 * writes a verified copy into a user-granted folder tree, copies a picked document into
 * app-private storage, lists and deletes backups, and checks folder access. Tree and document
 * access passes through isVerifiedDeviceLocalAuthority, which accepts only the external-storage
 * authority and rejects any authority containing a cloud-provider token. Each helper catches its
 * own exceptions and reports failure as false, an empty list or a map carrying an "error" code.
 * The background-finished call is simply forwarded to the callback given at registration.
 */
package com.sydetro.sydetro_app

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.Locale

object SydetroLocalBackupHelper {
    /**
     * The Dart side must open a MethodChannel with exactly this name for its calls to reach
     * handleMethodCall.
     */
    const val CHANNEL_NAME = "com.sydetro.sydetro_app/local_backup"
    /**
     * Required suffix for deletion in deleteSafAutoBackup; listSafBackups also accepts ".json"
     * alongside it.
     */
    const val BACKUP_EXTENSION = ".livonbackup"

    /** Known SAF document authorities for on-device (local) storage backends. */
    private val VERIFIED_LOCAL_AUTHORITIES = setOf(
        "com.android.externalstorage.documents",
    )

    /** Substrings of SAF document authorities that belong to cloud storage providers. */
    private val KNOWN_CLOUD_TOKENS = listOf(
        "com.google.android.apps.docs",
        "skydrive",
        "onedrive",
        "dropbox",
        "box.android",
        "nextcloud",
        "owncloud",
        "amazon.drive",
        "icloud",
        "mega.privacy",
        "pcloud",
    )
    /**
     * Default for expectedPrefix when the caller omits it; any caller-supplied prefix must still
     * begin with this string or deleteSafAutoBackup refuses to delete.
     */
    private val SYDETRO_AUTO_PREFIX = "sydetro_auto_backup_"

    /**
     * Receives the outcome Dart reports through "backgroundBackupFinished"; missing arguments
     * arrive as false, false and an empty string.
     */
    fun interface BackgroundFinishedCallback {
        fun onFinished(success: Boolean, retryable: Boolean, reason: String)
    }

    /**
     * Binds handleMethodCall to CHANNEL_NAME on the given messenger, capturing context and
     * callback for every later call; registering again on the same messenger replaces the earlier
     * handler, since Flutter keeps one handler per channel name.
     */
    fun registerBackgroundChannel(
        context: Context,
        messenger: BinaryMessenger,
        onBackgroundFinished: BackgroundFinishedCallback,
    ): MethodChannel {
        val channel = MethodChannel(messenger, CHANNEL_NAME)
        channel.setMethodCallHandler { call, result ->
            handleMethodCall(context, onBackgroundFinished, call, result)
        }
        return channel
    }

    private fun handleMethodCall(
        context: Context,
        onBackgroundFinished: BackgroundFinishedCallback,
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        // Missing string arguments become empty strings, which every helper rejects up front, so
        // an incomplete call yields a failure result rather than an exception.
        when (call.method) {
            "writeBackupToFolder" -> {
                val treeUriStr = call.argument<String>("treeUri") ?: ""
                val fileName = call.argument<String>("fileName") ?: ""
                val sourceFilePath = call.argument<String>("sourceFilePath") ?: ""
                val expectedSha256 = call.argument<String>("expectedSha256") ?: ""
                // The map always has "verified"; on failure it adds "error", on success
                // "documentUri", "sizeBytes" and "sha256".
                result.success(
                    writeVerifiedBackupToSafTree(
                        context,
                        treeUriStr,
                        fileName,
                        sourceFilePath,
                        expectedSha256,
                    ),
                )
            }
            "readBackupFromUri" -> {
                val docUriStr = call.argument<String>("documentUri") ?: ""
                val targetFilePath = call.argument<String>("targetFilePath") ?: ""
                result.success(copySafUriToLocalFile(context, docUriStr, targetFilePath))
            }
            "checkFolderAccess" -> {
                val treeUriStr = call.argument<String>("treeUri") ?: ""
                // Wrapped in a map so Dart receives a keyed result instead of a bare Boolean.
                result.success(mapOf("hasAccess" to hasValidSafTreeAccess(context, treeUriStr)))
            }
            "backgroundBackupFinished" -> {
                val success = call.argument<Boolean>("success") ?: false
                val retryable = call.argument<Boolean>("retryable") ?: false
                val reason = call.argument<String>("reason") ?: ""
                onBackgroundFinished.onFinished(success, retryable, reason)
                // Acknowledged with true whatever the reported outcome, once the callback has
                // returned.
                result.success(true)
            }
            "listBackupsInFolder" -> {
                val treeUriStr = call.argument<String>("treeUri") ?: ""
                result.success(listSafBackups(context, treeUriStr))
            }
            "deleteAutoBackupInFolder", "deleteBackupInFolder" -> {
                val docUriStr = call.argument<String>("documentUri") ?: ""
                // Both method names share this path, so "deleteBackupInFolder" is bound by the
                // same auto-backup prefix rule.
                val expectedPrefix = call.argument<String>("expectedPrefix") ?: SYDETRO_AUTO_PREFIX
                result.success(deleteSafAutoBackup(context, docUriStr, expectedPrefix))
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Steps run in a fixed order: validate arguments, check folder access, check the source,
     * create "<fileName>.tmp", copy, read back while hashing, compare size and hash, then rename.
     * Each failure after the readback starts deletes the temporary document before returning, so a
     * file under the final name exists only after full verification.
     */
    fun writeVerifiedBackupToSafTree(
        context: Context,
        treeUriStr: String,
        fileName: String,
        sourceFilePath: String,
        expectedSha256: String,
    ): Map<String, Any> {
        if (treeUriStr.isBlank() || fileName.isBlank() || sourceFilePath.isBlank()) {
            return mapOf("verified" to false, "error" to "invalid_args")
        }
        // This check also enforces the local-authority rule, so cloud-backed trees are rejected
        // before anything is written.
        if (!hasValidSafTreeAccess(context, treeUriStr)) {
            return mapOf("verified" to false, "error" to "local_folder_permission_invalid")
        }
        val sourceFile = File(sourceFilePath)
        if (!sourceFile.exists()) {
            return mapOf("verified" to false, "error" to "source_missing")
        }

        val resolver = context.contentResolver
        var createdDocUri: Uri? = null
        try {
            val treeUri = android.net.Uri.parse(treeUriStr)
            val treeDocId = DocumentsContract.getTreeDocumentId(treeUri)
            // The document URI of the tree root, so the backup is created directly in the granted
            // folder and not in a subfolder.
            val parentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, treeDocId)

            // Atomic-friendly: write to a .tmp document first, then rename to the final name.
            val tmpFileName = "$fileName.tmp"
            val tmpDocUri = DocumentsContract.createDocument(resolver, parentUri, "application/octet-stream", tmpFileName)
                ?: return mapOf("verified" to false, "error" to "create_failed")
            // Recorded so the outer catch can remove the temporary document if any later step
            // throws.
            createdDocUri = tmpDocUri

            val outStream = resolver.openOutputStream(tmpDocUri, "w")
                ?: return mapOf("verified" to false, "error" to "stream_failed")
            outStream.use { out ->
                FileInputStream(sourceFile).use { inp ->
                    inp.copyTo(out)
                }
                out.flush()
            }

            // Taken from the local source after copying, as the reference for the readback length.
            val expectedSize = sourceFile.length()
            val md = MessageDigest.getInstance("SHA-256")
            var sizeBytes = 0L
            // Hashes the bytes read back from the provider, not the source, so the digest reflects
            // what storage actually holds.
            resolver.openInputStream(tmpDocUri)?.use { inp ->
                val buf = ByteArray(8192)
                while (true) {
                    val n = inp.read(buf)
                    // read returns -1 at end of stream; zero is treated the same way to end the
                    // loop.
                    if (n <= 0) break
                    md.update(buf, 0, n)
                    sizeBytes += n
                }
            } ?: run {
                try {
                    DocumentsContract.deleteDocument(resolver, tmpDocUri)
                } catch (_: Exception) {
                }
                return mapOf("verified" to false, "error" to "readback_stream_null")
            }

            // Because sizeBytes must exceed zero, an empty source always fails. Example: a
            // 1000-byte source read back as 998 bytes gives readback_size_mismatch.
            if (sizeBytes <= 0 || (expectedSize > 0 && sizeBytes != expectedSize)) {
                try {
                    DocumentsContract.deleteDocument(resolver, tmpDocUri)
                } catch (_: Exception) {
                }
                return mapOf("verified" to false, "error" to "readback_size_mismatch")
            }

            // Two lowercase hex digits per byte, 64 characters for SHA-256.
            val sha256 = md.digest().joinToString("") { "%02x".format(it) }
            // A blank expectedSha256 skips the hash check; the comparison ignores case, so
            // uppercase hex from the caller still matches.
            if (expectedSha256.isNotBlank() && !sha256.equals(expectedSha256, ignoreCase = true)) {
                try {
                    DocumentsContract.deleteDocument(resolver, tmpDocUri)
                } catch (_: Exception) {
                }
                return mapOf("verified" to false, "error" to "sha256_mismatch")
            }

            // The URI returned by renameDocument, not tmpDocUri, is reported; a thrown exception
            // and a null return both lead to rename_failed.
            val finalDocUri = try {
                DocumentsContract.renameDocument(resolver, tmpDocUri, fileName)
            } catch (_: Exception) {
                null
            }
            if (finalDocUri == null) {
                try {
                    DocumentsContract.deleteDocument(resolver, tmpDocUri)
                } catch (_: Exception) {
                }
                return mapOf("verified" to false, "error" to "rename_failed")
            }

            return mapOf(
                "verified" to true,
                "documentUri" to finalDocUri.toString(),
                "sizeBytes" to sizeBytes,
                "sha256" to sha256,
            )
        } catch (_: Exception) {
            // Null means the failure happened before the temporary document existed, so there is
            // nothing to remove.
            if (createdDocUri != null) {
                try {
                    DocumentsContract.deleteDocument(resolver, createdDocUri)
                } catch (_: Exception) {
                }
            }
            return mapOf("verified" to false, "error" to "saf_write_exception")
        }
    }

    /**
     * Copies into "<targetFilePath>.tmp" and then renames it over the target. It returns true only
     * when the final file exists and its length equals the number of bytes copied.
     */
    fun copySafUriToLocalFile(context: Context, docUriStr: String, targetFilePath: String): Boolean {
        if (docUriStr.isBlank() || targetFilePath.isBlank()) return false
        var tmpFile: File? = null
        return try {
            val docUri = android.net.Uri.parse(docUriStr)
            // canonicalFile resolves ".." segments and symlinks, so a path such as
            // "<cacheDir>/../shared_prefs/x" fails the prefix check below.
            val targetFile = File(targetFilePath).canonicalFile
            val cacheDir = context.cacheDir.canonicalPath
            val filesDir = context.filesDir.canonicalPath
            // The appended separator keeps a sibling directory like "cache2" from matching, and
            // rules out the directory itself as a target.
            val allowed =
                targetFile.path.startsWith(cacheDir + File.separator) ||
                    targetFile.path.startsWith(filesDir + File.separator)
            if (!allowed) return false

            val destDir = targetFile.parentFile
            // The mkdirs result is ignored; if the directory is still missing, opening the
            // temporary file throws and the catch returns false.
            destDir?.mkdirs()

            tmpFile = File("${targetFile.path}.tmp")
            // copyTo returns the total byte count, which becomes copiedBytes.
            val copiedBytes = context.contentResolver.openInputStream(docUri)?.use { input ->
                tmpFile.outputStream().use { output ->
                    val n = input.copyTo(output)
                    output.flush()
                    n
                }
            } ?: run {
                tmpFile.delete()
                // Returns from the whole function; a null stream means the document could not be
                // opened.
                return false
            }
            // Zero-byte documents are rejected, matching the empty-file rule in
            // writeVerifiedBackupToSafTree.
            if (copiedBytes <= 0L || !tmpFile.exists() || tmpFile.length() <= 0L) {
                tmpFile.delete()
                return false
            }

            // The existing target is removed first, so the rename below moves the temporary file
            // into a free name.
            if (targetFile.exists()) {
                targetFile.delete()
            }
            if (!tmpFile.renameTo(targetFile)) {
                tmpFile.delete()
                return false
            }

            // Confirms the renamed file holds exactly the copied byte count.
            val written = targetFile.exists() && targetFile.length() == copiedBytes
            written
        } catch (_: Exception) {
            try {
                tmpFile?.delete()
            } catch (_: Exception) {
            }
            false
        }
    }

    /**
     * Deletes only when three rules hold: the prefix starts with SYDETRO_AUTO_PREFIX, the document's
     * authority is device-local, and its display name has the prefix and BACKUP_EXTENSION.
     * Example: "sydetro_auto_backup_x.livonbackup" qualifies, but "sydetro_auto_backup_x.json" does
     * not, even though listSafBackups lists it.
     */
    fun deleteSafAutoBackup(context: Context, docUriStr: String, expectedPrefix: String): Boolean {
        if (docUriStr.isBlank() || !expectedPrefix.startsWith(SYDETRO_AUTO_PREFIX)) return false
        return try {
            val docUri = android.net.Uri.parse(docUriStr)
            if (!isVerifiedDeviceLocalAuthority(docUri.authority)) return false
            val resolver = context.contentResolver
            // The name comes from the provider, not from the URI string; a null cursor or no rows
            // returns false.
            val displayName = resolver.query(
                docUri,
                arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME),
                null,
                null,
                null,
            )?.use { cur ->
                if (cur.moveToFirst()) cur.getString(0) else null
            } ?: return false
            if (!displayName.startsWith(expectedPrefix) || !displayName.endsWith(BACKUP_EXTENSION)) return false
            // The Boolean from deleteDocument becomes the result; exceptions map to false.
            DocumentsContract.deleteDocument(resolver, docUri)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Access requires three things: a device-local authority, a persisted grant with both read and
     * write permission on this exact URI, and a tree root that the provider still resolves.
     * Example: a read-only grant returns false.
     */
    fun hasValidSafTreeAccess(context: Context, treeUriStr: String): Boolean {
        if (treeUriStr.isBlank()) return false
        return try {
            val treeUri = android.net.Uri.parse(treeUriStr)
            if (!isVerifiedDeviceLocalAuthority(treeUri.authority)) return false
            val resolver = context.contentResolver
            val persisted = resolver.persistedUriPermissions
            if (persisted.isEmpty()) return false
            val granted = persisted.any {
                // Uri equality is exact, so the URI of a subfolder inside a granted tree does not
                // match.
                it.uri == treeUri && it.isReadPermission && it.isWritePermission
            }
            if (!granted) return false

            val treeDocId = DocumentsContract.getTreeDocumentId(treeUri)
            val treeDocUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, treeDocId)
            // moveToFirst is true only when the root document row exists, confirming the folder
            // still resolves.
            resolver
                .query(
                    treeDocUri,
                    arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID),
                    null,
                    null,
                    null,
                )
                ?.use { cur -> cur.moveToFirst() }
                ?: false
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Input is lowercased and trimmed, then cloud tokens are checked before exact set membership;
     * " COM.ANDROID.EXTERNALSTORAGE.DOCUMENTS " is therefore accepted.
     */
    fun isVerifiedDeviceLocalAuthority(authority: String?): Boolean {
        val normalized = authority.orEmpty().lowercase(Locale.US).trim()
        if (normalized.isEmpty()) return false
        if (isKnownCloudDocumentAuthority(normalized)) return false
        return VERIFIED_LOCAL_AUTHORITIES.contains(normalized)
    }

    /**
     * Substring matching flags any authority containing a token, e.g. one that contains "dropbox"
     * anywhere.
     */
    fun isKnownCloudDocumentAuthority(authority: String?): Boolean {
        val normalized = authority.orEmpty().lowercase(Locale.US).trim()
        if (normalized.isEmpty()) return false
        return KNOWN_CLOUD_TOKENS.any { token -> normalized.contains(token) }
    }

    /**
     * Lists only the direct children of the tree root, with no recursion, keeping names that end
     * in BACKUP_EXTENSION or ".json".
     */
    fun listSafBackups(context: Context, treeUriStr: String): List<Map<String, Any>> {
        if (!hasValidSafTreeAccess(context, treeUriStr)) return emptyList()
        val results = mutableListOf<Map<String, Any>>()
        try {
            val resolver = context.contentResolver
            val treeUri = android.net.Uri.parse(treeUriStr)
            val treeDocId = DocumentsContract.getTreeDocumentId(treeUri)
            val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, treeDocId)

            resolver.query(
                childrenUri,
                arrayOf(
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_SIZE,
                    DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                ),
                null, null, null
            )?.use { cur ->
                val iDocId = cur.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID)
                val iName = cur.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
                val iSize = cur.getColumnIndex(DocumentsContract.Document.COLUMN_SIZE)
                val iMtime = cur.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED)

                while (cur.moveToNext()) {
                    // getColumnIndex returns -1 for a column the provider omits; size and mtime
                    // then default to 0, and rows without a document ID are skipped.
                    val docId = if (iDocId >= 0) cur.getString(iDocId) else null
                    val name = if (iName >= 0) cur.getString(iName) ?: "" else ""
                    // Accept both .livonbackup and plain .json files in the folder.
                    val isBackup = name.endsWith(BACKUP_EXTENSION) || name.endsWith(".json")
                    if (isBackup && docId != null) {
                        val size = if (iSize >= 0) cur.getLong(iSize) else 0L
                        val mtime = if (iMtime >= 0) cur.getLong(iMtime) else 0L
                        // A tree-based document URI, so the value can be passed straight back to
                        // copySafUriToLocalFile or deleteSafAutoBackup.
                        val docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId).toString()
                        results.add(
                            mapOf(
                                "documentUri" to docUri,
                                "displayName" to name,
                                "sizeBytes" to size,
                                "lastModifiedMs" to mtime,
                            )
                        )
                    }
                }
            }
        } catch (_: Exception) {
        }
        // If an exception interrupts iteration, the entries collected before it are still
        // returned.
        return results
    }
}
