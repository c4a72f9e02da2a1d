/*
 * Saves a finished download into the shared Downloads collection through MediaStore in three
 * steps. prepare inserts or reuses a hidden pending row named from an operation key. commit copies
 * a local file into that row, checks its byte length, and publishes it under a free visible name.
 * discardPending removes leftover pending rows. Cancellation is shared state: markCancelled and
 * clearCancelled keep per-key counters that prepare and commit poll between steps and during the
 * copy, deleting the pending row once a mark is seen. Before deleting or trusting a row, the code
 * rereads it and checks its owner package, pending flag and relative path.
 */
package app.downloader

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** Owns public app-downloader file creation on Android 10+. */
class SharedDownloadsSaver(private val context: Context) {

    /**
     * Cancellation counters keyed by operation key. A key counts as cancelled while its counter is
     * above zero, so two marks need two clears before work on that key runs again.
     */
    private val cancelledOpKeys = ConcurrentHashMap<String, AtomicInteger>()

    /**
     * Same counters keyed by the exact content URI string. A mark here only affects calls that
     * pass that identical string.
     */
    private val cancelledUris = ConcurrentHashMap<String, AtomicInteger>()

    /**
     * Null or empty arguments are ignored. Each non-empty one bumps its own counter, so a caller
     * can mark by key, by URI, or both at once.
     */
    fun markCancelled(uriString: String?, opKey: String?) {
        if (!opKey.isNullOrEmpty()) cancelledOpKeys.incrementMarker(opKey)
        if (!uriString.isNullOrEmpty()) cancelledUris.incrementMarker(uriString)
    }

    /**
     * Decrements each given counter and removes the entry when it reaches zero. Clearing a key
     * that was never marked does nothing, so extra clears cannot leave a negative count.
     */
    fun clearCancelled(uriString: String?, opKey: String?) {
        if (!opKey.isNullOrEmpty()) cancelledOpKeys.decrementMarker(opKey)
        if (!uriString.isNullOrEmpty()) cancelledUris.decrementMarker(uriString)
    }

    /**
     * True when either the key or the URI has a live mark. A null or empty argument simply never
     * matches.
     */
    private fun isCancelled(uriString: String?, opKey: String?): Boolean {
        return (!opKey.isNullOrEmpty() && (cancelledOpKeys[opKey]?.get() ?: 0) > 0) ||
            (!uriString.isNullOrEmpty() && (cancelledUris[uriString]?.get() ?: 0) > 0)
    }

    /**
     * On success returns status "pending" with the row's URI. A repeated call with the same key
     * and folder hands back the same row instead of inserting another.
     */
    fun prepare(folder: String, fileName: String, opKey: String): Map<String, Any> =
        prepareQ(folder, fileName, opKey)

    /**
     * Reports the row's current state without changing anything.
     */
    fun inspect(uriString: String, expectedLength: Long, folder: String): Map<String, Any> =
        inspectQ(uriString, expectedLength, folder)

    /**
     * opKey is optional. Without it, commit skips removing sibling pending rows and discarding by
     * key.
     */
    fun commit(
        uriString: String,
        sourcePath: String,
        expectedLength: Long,
        folder: String,
        fileName: String,
        opKey: String? = null,
    ): Map<String, Any> = commitQ(uriString, sourcePath, expectedLength, folder, fileName, opKey)

    /**
     * Returns true when every targeted row is gone, published, or not owned by this package.
     */
    fun discardPending(uriString: String?, opKey: String?, folder: String?, fileName: String?): Boolean =
        discardPendingQ(uriString, opKey, folder, fileName)

    /**
     * Works out the row's folder and pending name first. It then reuses an existing pending row
     * for the key, or inserts a new one.
     */
    private fun prepareQ(folder: String, fileName: String, opKey: String): Map<String, Any> {
        val safeName = sanitizeFileName(fileName)
        // opKey must match OP_KEY_REGEX, and the name must survive sanitizeFileName. For example,
        // "../" sanitizes to "" and is rejected.
        if (!isValidOpKey(opKey) || safeName.isEmpty()) {
            return mapOf("status" to "invalid", "reason" to "bad_arguments")
        }
        // Checked before any MediaStore work, so a key cancelled in advance costs no query.
        if (isCancelled(null, opKey)) return cancelled()

        val cleanFolder = cleanSubfolder(folder)
        val relPath = relativePathFor(cleanFolder)
        // For example, opKey "a1" with "Report.PDF" gives "dlpending_a1.pdf". The real name is
        // only set at publish time.
        val pendingName = pendingDisplayName(opKey, safeName)
        val resolver = context.contentResolver

        return try {
            // The search spans all folders (null path), so a pending row left in another folder is
            // found and reported rather than ignored.
            val existing = findOwnedPendingByOpKey(
                resolver = resolver,
                opKey = opKey,
                pendingName = pendingName,
                expectedRelPath = null,
            )
            val candidates = mutableListOf<Uri>()
            for (uri in existing) {
                val row = readRow(resolver, uri) ?: continue
                // Each hit is reread, because the row can change between the query and this check.
                // Rows that are no longer owned or pending are dropped.
                if (row.ownerPackage != context.packageName || row.isPending != 1) continue
                // A pending row for the same key in a different folder stops prepare. This avoids
                // creating a second row for the same operation.
                if (row.relativePath != relPath) {
                    return mapOf(
                        "status" to "error",
                        "message" to "unresolved pending MediaStore row in another folder",
                    )
                }
                candidates.add(uri)
            }
            if (candidates.isNotEmpty()) {
                // The first match is kept and the rest are deleted. If any delete fails, prepare
                // returns an error instead of leaving duplicates behind.
                val keep = candidates.first()
                for (duplicate in candidates.drop(1)) {
                    if (!deleteOwnedPendingUri(resolver, duplicate, relPath)) {
                        return mapOf(
                            "status" to "error",
                            "message" to "failed to remove duplicate pending MediaStore row",
                        )
                    }
                }
                // Cancellation may be marked against the reused row's URI as well as the key. In
                // that case the row is removed before reporting cancelled.
                if (isCancelled(keep.toString(), opKey)) {
                    deleteOwnedPendingUri(resolver, keep, relPath)
                    return cancelled()
                }
                return pending(keep)
            }

            // Checked again because the lookup above may have taken a while.
            if (isCancelled(null, opKey)) return cancelled()

            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, pendingName)
                put(MediaStore.Downloads.MIME_TYPE, mimeTypeForFileName(safeName))
                // The insert uses the path without a trailing slash. Later reads are compared
                // against relativePathFor, and normalizeRelativePath bridges the two forms.
                put(MediaStore.Downloads.RELATIVE_PATH, relativePathInsertValue(cleanFolder))
                // IS_PENDING 1 keeps the row hidden until commit publishes it.
                put(MediaStore.Downloads.IS_PENDING, 1)
            }
            val uri = resolver.insert(downloadsCollectionUri(), values)
                ?: return mapOf("status" to "error", "message" to "MediaStore insert returned null")
            // Cancellation may have arrived while the insert ran. The fresh row is then deleted so
            // no orphan remains.
            if (isCancelled(uri.toString(), opKey)) {
                deleteOwnedPendingUri(resolver, uri, relPath)
                return cancelled()
            }
            pending(uri)
        } catch (error: Exception) {
            // Failures become a status map. The status is "no_space" when any message in the cause
            // chain mentions running out of space.
            Log.w(TAG, "prepareQ failed: $error")
            mapOf(
                "status" to if (isOutOfSpaceError(error)) "no_space" else "error",
                "message" to (error.message ?: error.toString()),
            )
        }
    }

    /**
     * The URI string must have the shape checked by parseOwnedDownloadsUri, or the result is
     * invalid. A row that no longer exists gives "missing".
     */
    private fun inspectQ(uriString: String, expectedLength: Long, folder: String): Map<String, Any> {
        val uri = parseOwnedDownloadsUri(uriString) ?: return mapOf("status" to "invalid", "reason" to "bad_arguments")
        val relPath = relativePathFor(cleanSubfolder(folder))
        return try {
            val resolver = context.contentResolver
            val row = readRow(resolver, uri) ?: return mapOf("status" to "missing")
            evaluateRow(row, expectedLength, relPath)
        } catch (error: Exception) {
            Log.w(TAG, "inspectQ failed: $error")
            mapOf("status" to "error", "message" to (error.message ?: error.toString()))
        }
    }

    /**
     * Steps run in a fixed order: validate, inspect, remove sibling rows, check the source, copy,
     * verify length, publish, verify again. From the sibling step on, a failure or cancel tries to
     * delete the pending row and reports that outcome as pendingDeleted.
     */
    private fun commitQ(
        uriString: String,
        sourcePath: String,
        expectedLength: Long,
        folder: String,
        fileName: String,
        opKey: String?,
    ): Map<String, Any> {
        val cleanName = sanitizeFileName(fileName)
        val uri = parseOwnedDownloadsUri(uriString)
        // A zero or negative expected length is rejected, so empty files cannot be committed.
        if (uri == null || cleanName.isEmpty() || expectedLength <= 0L) {
            return mapOf("status" to "invalid", "reason" to "bad_arguments")
        }

        val cleanFolder = cleanSubfolder(folder)
        val relPath = relativePathFor(cleanFolder)
        val resolver = context.contentResolver

        val initial = try {
            val row = readRow(resolver, uri) ?: return mapOf("status" to "missing")
            evaluateRow(row, expectedLength, relPath)
        } catch (error: Exception) {
            Log.w(TAG, "commitQ initial inspect failed: $error")
            return mapOf(
                "status" to "error",
                "pendingDeleted" to false,
                "message" to (error.message ?: error.toString()),
            )
        }
        // Any state other than pending is returned as is. A repeated commit of an already
        // published row of the right length reports "published" without copying again.
        if (initial["status"] != "pending") return initial

        // Other pending rows for the same key are deleted before copying, so only the primary row
        // can end up published.
        val cleanupError = cleanSiblingPendingRows(resolver, uri, opKey, relPath, cleanName)
        if (cleanupError != null) {
            return mapOf("status" to "error", "pendingDeleted" to false, "message" to cleanupError)
        }
        if (isCancelled(uriString, opKey)) {
            val deleted = cleanupCommitPending(resolver, uri, opKey, cleanFolder, relPath, cleanName)
            return mapOf(
                "status" to "error",
                "reason" to "cancelled",
                "pendingDeleted" to deleted,
                "message" to "cancelled",
            )
        }

        val source = File(sourcePath)
        // The source must be a regular file whose size equals expectedLength exactly. On mismatch
        // the pending row is left in place for a later attempt.
        if (!source.isFile || source.length() != expectedLength) {
            return mapOf("status" to "source_invalid")
        }

        try {
            // The cancel check runs before each buffer read, so a cancel stops the copy within one
            // chunk.
            val copied = copySourceToPendingUri(resolver, uri, source) {
                isCancelled(uriString, opKey)
            }
            // A short copy means the source changed or the read ended early. It is treated as a
            // failure, which deletes the pending row.
            if (copied != expectedLength) {
                throw IOException("copied $copied of $expectedLength bytes")
            }
            if (isCancelled(uriString, opKey)) throw CancelledException()
            // The length is reread through a fresh MediaStore descriptor to confirm what was
            // actually stored, not just what was written.
            val actual = queryExactByteLength(resolver, uri)
            if (actual != expectedLength) {
                throw IOException("written length $actual != expected $expectedLength")
            }
        } catch (_: CancelledException) {
            val deleted = cleanupCommitPending(resolver, uri, opKey, cleanFolder, relPath, cleanName)
            return mapOf(
                "status" to "error",
                "reason" to "cancelled",
                "pendingDeleted" to deleted,
                "message" to "cancelled",
            )
        } catch (error: Exception) {
            Log.w(TAG, "commitQ copy failed: $error")
            val deleted = cleanupCommitPending(resolver, uri, opKey, cleanFolder, relPath, cleanName)
            return mapOf(
                "status" to if (isOutOfSpaceError(error)) "no_space" else "error",
                "pendingDeleted" to deleted,
                "message" to (error.message ?: error.toString()),
            )
        }

        // The copy can finish just as a cancel arrives. This check keeps a cancelled save from
        // being published.
        if (isCancelled(uriString, opKey)) {
            val deleted = cleanupCommitPending(resolver, uri, opKey, cleanFolder, relPath, cleanName)
            return mapOf(
                "status" to "error",
                "reason" to "cancelled",
                "pendingDeleted" to deleted,
                "message" to "cancelled",
            )
        }

        // Publishing sets the visible name and clears IS_PENDING. It keeps polling the cancel
        // marks between name attempts.
        val published = publishPendingRow(
            resolver,
            uri,
            cleanFolder,
            relPath,
            cleanName,
            expectedLength,
        ) { isCancelled(uriString, opKey) }
        // Even when publishing reports failure, the row is reread first. If it already shows
        // published with the expected length, that result is returned and nothing is deleted.
        if (!published) {
            val afterRename = runCatching { readRow(resolver, uri) }.getOrNull()
            val afterStatus = afterRename?.let { runCatching { evaluateRow(it, expectedLength, relPath) }.getOrNull() }
            if (afterStatus?.get("status") == "published") return afterStatus
            val deleted = cleanupCommitPending(resolver, uri, opKey, cleanFolder, relPath, cleanName)
            return mapOf(
                "status" to "error",
                "reason" to if (isCancelled(uriString, opKey)) "cancelled" else "publish_failed",
                "pendingDeleted" to deleted,
                "message" to if (isCancelled(uriString, opKey)) "cancelled" else "failed to publish MediaStore row",
            )
        }

        // The published row is verified once more. Any read error counts as a verification
        // failure.
        val afterRename = runCatching {
            val row = readRow(resolver, uri) ?: return@runCatching null
            evaluateRow(row, expectedLength, relPath)
        }.getOrNull()
        // deleteOwnedCorruptRow removes the row only if it is still pending or published with the
        // wrong length, and reports true if it is already gone. pendingDeleted also requires the
        // key-based discard to succeed when a key was given.
        if (afterRename?.get("status") != "published") {
            var discarded = false
            if (deleteOwnedCorruptRow(resolver, uri, relPath, expectedLength)) {
                discarded = opKey.isNullOrEmpty() || discardPendingQ(null, opKey, cleanFolder, cleanName)
            }
            return mapOf(
                "status" to "error",
                "pendingDeleted" to discarded,
                "message" to "post-publish verification failed",
            )
        }
        return afterRename
    }

    /**
     * Returns null when nothing is left to clean, or an error message otherwise. Without a key
     * there is nothing to match, so it succeeds at once.
     */
    private fun cleanSiblingPendingRows(
        resolver: ContentResolver,
        primaryUri: Uri,
        opKey: String?,
        expectedRelPath: String,
        safeName: String,
    ): String? {
        if (opKey.isNullOrEmpty()) return null
        if (!isValidOpKey(opKey)) return "invalid opKey"
        val pendingName = pendingDisplayName(opKey, safeName)
        val siblings = try {
            findOwnedPendingByOpKey(resolver, opKey, pendingName, null)
        } catch (error: Exception) {
            Log.w(TAG, "cleanSiblingPendingRows lookup failed: $error")
            return error.message ?: error.toString()
        }
        for (uri in siblings) {
            // The row being committed is kept.
            if (uri == primaryUri) continue
            val row = try {
                readRow(resolver, uri)
            } catch (error: Exception) {
                Log.w(TAG, "cleanSiblingPendingRows inspect failed for $uri: $error")
                return error.message ?: error.toString()
            } ?: continue
            // Rows that are no longer owned or no longer pending are left alone.
            if (row.ownerPackage != context.packageName || row.isPending != 1) continue
            // A sibling in another folder stops the commit instead of being deleted blindly.
            if (row.relativePath != expectedRelPath) {
                return "unresolved pending MediaStore row in another folder"
            }
            if (!deleteOwnedPendingUri(resolver, uri, expectedRelPath)) {
                return "failed to remove duplicate pending MediaStore row"
            }
        }
        return null
    }

    /**
     * True only when the primary row is gone and, if a key was given, every other pending row for
     * that key was also resolved. The && skips the key sweep when the primary delete fails.
     */
    private fun cleanupCommitPending(
        resolver: ContentResolver,
        uri: Uri,
        opKey: String?,
        cleanFolder: String,
        expectedRelPath: String,
        safeName: String,
    ): Boolean {
        return deleteOwnedPendingUri(resolver, uri, expectedRelPath) &&
            (opKey.isNullOrEmpty() || discardPendingQ(null, opKey, cleanFolder, safeName))
    }

    /**
     * The URI and the key are both optional. A null folder accepts rows in any folder. The result
     * is true only if every targeted row ends up absent, published, or not owned.
     */
    private fun discardPendingQ(
        uriString: String?,
        opKey: String?,
        folder: String?,
        fileName: String?,
    ): Boolean {
        val resolver = context.contentResolver
        val expectedRelPath = folder?.let { relativePathFor(cleanSubfolder(it)) }
        // An empty URI string counts as done. A non-empty string that parseOwnedDownloadsUri
        // rejects makes the result false.
        var ok = uriString.isNullOrEmpty() || parseOwnedDownloadsUri(uriString)?.let {
            resolvePendingUri(resolver, it, expectedRelPath)
        } == true
        if (opKey.isNullOrEmpty()) return ok
        if (!isValidOpKey(opKey)) return false
        // With a null fileName the pending name has no extension. Rows such as "dlpending_k.pdf"
        // still match through the prefix rule in matchesPendingName.
        val pendingName = pendingDisplayName(opKey, sanitizeFileName(fileName.orEmpty()))
        try {
            for (uri in findOwnedPendingByOpKey(resolver, opKey, pendingName, null)) {
                // The loop keeps going after a failure, so as many rows as possible are removed
                // before false is returned.
                if (!resolvePendingUri(resolver, uri, expectedRelPath)) ok = false
            }
        } catch (error: Exception) {
            Log.w(TAG, "discardPendingQ lookup failed: $error")
            ok = false
        }
        return ok
    }

    /**
     * Checks run in order: owner, then folder, then pending state. A wrong owner is therefore
     * reported even when the folder also differs.
     */
    private fun evaluateRow(
        row: RowInfo,
        expectedLength: Long,
        expectedRelPath: String,
    ): Map<String, Any> {
        if (row.ownerPackage != context.packageName) {
            return mapOf("status" to "invalid", "reason" to "not_owner")
        }
        if (row.relativePath != expectedRelPath) {
            return mapOf("status" to "invalid", "reason" to "wrong_folder")
        }
        return when (row.isPending) {
            // For a pending row, size is best effort and falls back to 0 when the length cannot be
            // read.
            1 -> mapOf(
                "status" to "pending",
                "uri" to row.uri.toString(),
                "size" to runCatching {
                    queryExactByteLength(context.contentResolver, row.uri)
                }.getOrDefault(0L),
            )

            0 -> {
                // This call can throw, and callers handle the exception in their own catch blocks.
                val actualLength = queryExactByteLength(context.contentResolver, row.uri)
                // Publication requires a positive expected length that matches exactly. For
                // example, inspect with expectedLength 0 on a 500-byte row gives length_mismatch
                // with size 500.
                if (expectedLength > 0L && actualLength == expectedLength) {
                    mapOf(
                        "status" to "published",
                        "uri" to row.uri.toString(),
                        "size" to actualLength,
                    )
                } else {
                    mapOf("status" to "invalid", "reason" to "length_mismatch", "size" to actualLength)
                }
            }

            else -> mapOf("status" to "invalid", "reason" to "unknown_pending_state")
        }
    }

    /**
     * Returns the number of bytes written. The lambda is polled once per chunk and aborts the copy
     * by throwing CancelledException.
     */
    private fun copySourceToPendingUri(
        resolver: ContentResolver,
        uri: Uri,
        source: File,
        isCancelled: () -> Boolean,
    ): Long {
        val descriptor = try {
            // Mode "rwt" asks for truncation on open. If the provider throws
            // IllegalArgumentException for it, "rw" is used, and the explicit truncate(0) below
            // clears any old bytes in that case.
            resolver.openFileDescriptor(uri, "rwt")
        } catch (_: IllegalArgumentException) {
            resolver.openFileDescriptor(uri, "rw")
        } ?: throw IOException("openFileDescriptor returned null for $uri")
        var copied = 0L
        descriptor.use { pfd ->
            FileOutputStream(pfd.fileDescriptor).use { output ->
                output.channel.truncate(0L)
                source.inputStream().use { input ->
                    val buffer = ByteArray(COPY_BUFFER_BYTES)
                    while (true) {
                        // With 64 KiB chunks, a cancel takes effect after at most one more chunk
                        // has been written.
                        if (isCancelled()) throw CancelledException()
                        val read = input.read(buffer)
                        if (read < 0) break
                        // A zero-byte read is skipped rather than treated as end of stream.
                        if (read == 0) continue
                        output.write(buffer, 0, read)
                        copied += read
                    }
                }
                output.flush()
                try {
                    pfd.fileDescriptor.sync()
                } catch (_: Exception) {
                    // Best effort; the written length is verified by the caller.
                }
            }
        }
        return copied
    }

    /**
     * Tries the names "name", "name (2)", "name (3)", and so on. It skips any name already
     * published in the folder (case-insensitive) or present on disk, and renames the row while
     * clearing IS_PENDING. For example, if "a.pdf" exists, "a (2).pdf" is tried next.
     */
    private fun publishPendingRow(
        resolver: ContentResolver,
        uri: Uri,
        cleanFolder: String,
        expectedRelPath: String,
        finalFileName: String,
        expectedLength: Long,
        isCancelled: () -> Boolean,
    ): Boolean {
        val visibleNames = queryVisiblePublishedNames(resolver, cleanFolder, expectedRelPath)
        var attempt = 0
        var sequence = 1
        while (attempt < MAX_NAME_ATTEMPTS && sequence <= MAX_NAME_SCAN) {
            if (isCancelled()) return false
            val candidate = numberedFileName(finalFileName, sequence)
            // Lowercased because visibleNames holds lowercase names.
            val folderKey = candidate.lowercase(Locale.ROOT)
            sequence += 1
            // Skipped names use up sequence but not attempt. Only real update tries count toward
            // MAX_NAME_ATTEMPTS.
            if (folderKey in visibleNames || visiblePublicFileExists(cleanFolder, candidate)) continue
            attempt += 1
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, candidate)
                put(MediaStore.Downloads.IS_PENDING, 0)
            }
            try {
                // Success also needs a reread showing the row is still owned and no longer
                // pending.
                if (resolver.update(uri, values, null, null) >= 1) {
                    val row = runCatching { readRow(resolver, uri) }.getOrNull()
                    if (row != null && row.ownerPackage == context.packageName && row.isPending == 0) return true
                }
            } catch (error: Exception) {
                Log.w(TAG, "publishPendingRow update failed for '$candidate': $error")
            }
            // After a failed try the row is reread. If it vanished or changed owner, give up. If
            // it is published anyway, the length decides the result. If it is still pending, the
            // next name is tried.
            val row = runCatching { readRow(resolver, uri) }.getOrNull() ?: return false
            if (row.ownerPackage != context.packageName) return false
            if (row.isPending == 0) {
                val length = runCatching { queryExactByteLength(resolver, uri) }.getOrNull()
                return length == expectedLength
            }
        }
        return false
    }

    /**
     * Returns lowercase names of published rows in the folder. Both path forms are queried because
     * the stored value may have a trailing slash or not, then rows are filtered after
     * normalization. On failure the set is empty, and collisions fall to the file check and update
     * failure.
     */
    private fun queryVisiblePublishedNames(
        resolver: ContentResolver,
        cleanFolder: String,
        expectedRelPath: String,
    ): Set<String> {
        val result = HashSet<String>()
        val projection = arrayOf(
            MediaStore.Downloads.DISPLAY_NAME,
            MediaStore.Downloads.RELATIVE_PATH,
            MediaStore.Downloads.IS_PENDING,
        )
        val compatPath = relativePathInsertValue(cleanFolder)
        val selection =
            "(${MediaStore.Downloads.RELATIVE_PATH} = ? OR ${MediaStore.Downloads.RELATIVE_PATH} = ?) " +
                "AND ${MediaStore.Downloads.IS_PENDING} = 0"
        val args = arrayOf(expectedRelPath, compatPath)
        try {
            resolver.query(downloadsCollectionUri(), projection, selection, args, null)?.use { cursor ->
                val nameCol = cursor.getColumnIndex(MediaStore.Downloads.DISPLAY_NAME)
                val pathCol = cursor.getColumnIndex(MediaStore.Downloads.RELATIVE_PATH)
                val pendingCol = cursor.getColumnIndex(MediaStore.Downloads.IS_PENDING)
                while (cursor.moveToNext()) {
                    val rel = if (pathCol >= 0) normalizeRelativePath(cursor.getString(pathCol)) else ""
                    val pending = if (pendingCol >= 0) cursor.getInt(pendingCol) else -1
                    val name = if (nameCol >= 0) cursor.getString(nameCol) else null
                    if (rel == expectedRelPath && pending == 0 && !name.isNullOrEmpty()) {
                        result.add(name.lowercase(Locale.ROOT))
                    }
                }
            }
        } catch (error: Exception) {
            Log.w(TAG, "queryVisiblePublishedNames failed: $error")
        }
        return result
    }

    /**
     * Checks the public Downloads directory on the file system for a file not listed by
     * MediaStore. Any exception counts as absent.
     */
    private fun visiblePublicFileExists(cleanFolder: String, fileName: String): Boolean {
        return try {
            val root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val dir = if (cleanFolder.isEmpty()) root else File(root, cleanFolder)
            File(dir, fileName).exists()
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Lists URIs of pending rows owned by this package whose name is the pending name or starts
     * with the key prefix. The "_" in the prefix and key is a LIKE wildcard, so the query can
     * over-match. The loop therefore rechecks owner, pending, folder and name in code.
     */
    private fun findOwnedPendingByOpKey(
        resolver: ContentResolver,
        opKey: String,
        pendingName: String,
        expectedRelPath: String?,
    ): List<Uri> {
        val collection = downloadsCollectionUri()
        val projection = arrayOf(
            MediaStore.Downloads._ID,
            MediaStore.Downloads.DISPLAY_NAME,
            MediaStore.Downloads.RELATIVE_PATH,
            MediaStore.Downloads.OWNER_PACKAGE_NAME,
            MediaStore.Downloads.IS_PENDING,
        )
        val legacyPrefix = "$PENDING_PREFIX$opKey"
        val selection =
            "${MediaStore.Downloads.OWNER_PACKAGE_NAME} = ? AND ${MediaStore.Downloads.IS_PENDING} = 1 AND " +
                "(${MediaStore.Downloads.DISPLAY_NAME} = ? OR ${MediaStore.Downloads.DISPLAY_NAME} LIKE ?)"
        // The owner is bound to this package, so rows of other apps are not returned.
        val args = arrayOf(context.packageName, pendingName, "$legacyPrefix%")
        val matches = mutableListOf<Uri>()
        queryIncludingPending(
            resolver = resolver,
            uri = collection,
            projection = projection,
            selection = selection,
            selectionArgs = args,
            pendingOnly = true,
        )?.use { cursor ->
            val idCol = cursor.getColumnIndex(MediaStore.Downloads._ID)
            val nameCol = cursor.getColumnIndex(MediaStore.Downloads.DISPLAY_NAME)
            val pathCol = cursor.getColumnIndex(MediaStore.Downloads.RELATIVE_PATH)
            val ownerCol = cursor.getColumnIndex(MediaStore.Downloads.OWNER_PACKAGE_NAME)
            val pendingCol = cursor.getColumnIndex(MediaStore.Downloads.IS_PENDING)
            while (cursor.moveToNext()) {
                // Without an id column no URI can be built, so each row is skipped.
                if (idCol < 0) continue
                val owner = if (ownerCol >= 0) cursor.getString(ownerCol) else null
                val pending = if (pendingCol >= 0) cursor.getInt(pendingCol) else -1
                val rel = if (pathCol >= 0) normalizeRelativePath(cursor.getString(pathCol)) else ""
                val name = if (nameCol >= 0) cursor.getString(nameCol) else ""
                if (owner != context.packageName || pending != 1) continue
                if (expectedRelPath != null && rel != expectedRelPath) continue
                if (!matchesPendingName(name, pendingName, legacyPrefix)) continue
                matches.add(ContentUris.withAppendedId(collection, cursor.getLong(idCol)))
            }
        } ?: throw IOException("MediaStore did not return a pending-row cursor")
        return matches
    }

    /**
     * Returns null when no row matches the URI, and throws when no cursor comes back or a column
     * is missing. Pending rows are included so hidden rows can be read.
     */
    private fun readRow(resolver: ContentResolver, uri: Uri): RowInfo? {
        val projection = arrayOf(
            MediaStore.Downloads._ID,
            MediaStore.Downloads.OWNER_PACKAGE_NAME,
            MediaStore.Downloads.IS_PENDING,
            MediaStore.Downloads.RELATIVE_PATH,
        )
        val cursor = queryIncludingPending(resolver, uri, projection, null, null, false)
            ?: throw IOException("MediaStore did not return a row cursor")
        return cursor.use {
            if (!cursor.moveToFirst()) return@use null
            RowInfo(
                uri = uri,
                ownerPackage = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Downloads.OWNER_PACKAGE_NAME)),
                isPending = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Downloads.IS_PENDING)),
                relativePath = normalizeRelativePath(
                    cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Downloads.RELATIVE_PATH)),
                ),
            )
        }
    }

    /**
     * True means nothing is left to discard: the row is absent, not owned, or already published.
     * False means an owned pending row remains or its state could not be read. Unlike
     * deleteOwnedPendingUri, published or foreign rows count as success here.
     */
    private fun resolvePendingUri(
        resolver: ContentResolver,
        uri: Uri,
        expectedRelPath: String?,
    ): Boolean {
        val row = try {
            readRow(resolver, uri)
        } catch (error: Exception) {
            Log.w(TAG, "resolvePendingUri inspect failed for $uri: $error")
            return false
        } ?: return true
        if (row.ownerPackage != context.packageName || row.isPending == 0) return true
        // Pending values other than 0 or 1, or a folder mismatch when one is given, return false
        // without deleting.
        if (row.isPending != 1 || (expectedRelPath != null && row.relativePath != expectedRelPath)) {
            return false
        }
        val deleted = try {
            // The selection repeats the owner and pending checks, so a row published between the
            // read and the delete is not removed.
            resolver.delete(
                uri,
                "${MediaStore.Downloads.OWNER_PACKAGE_NAME} = ? AND ${MediaStore.Downloads.IS_PENDING} = 1",
                arrayOf(context.packageName),
            )
        } catch (error: Exception) {
            Log.w(TAG, "resolvePendingUri delete failed for $uri: $error")
            return false
        }
        val after = try {
            readRow(resolver, uri)
        } catch (error: Exception) {
            Log.w(TAG, "resolvePendingUri post-delete inspect failed for $uri: $error")
            return false
        }
        // Success is decided by the reread, not by the delete count. A row that became published
        // or went missing still counts as resolved.
        if (after == null) return true
        if (after.ownerPackage != context.packageName || after.isPending == 0) return true
        if (deleted <= 0) Log.w(TAG, "resolvePendingUri delete returned $deleted for owned pending row $uri")
        return false
    }

    /**
     * A stricter delete. It is true only when the row was already gone, or was an owned pending
     * row in the expected folder that was deleted and confirmed gone. Published or foreign rows
     * give false.
     */
    private fun deleteOwnedPendingUri(
        resolver: ContentResolver,
        uri: Uri,
        expectedRelPath: String?,
    ): Boolean {
        val row = try {
            readRow(resolver, uri)
        } catch (error: Exception) {
            Log.w(TAG, "deleteOwnedPendingUri inspect failed for $uri: $error")
            return false
        } ?: return true
        if (row.ownerPackage != context.packageName || row.isPending != 1) return false
        if (expectedRelPath != null && row.relativePath != expectedRelPath) return false
        val deleted = try {
            resolver.delete(
                uri,
                "${MediaStore.Downloads.OWNER_PACKAGE_NAME} = ? AND ${MediaStore.Downloads.IS_PENDING} = 1",
                arrayOf(context.packageName),
            )
        } catch (error: Exception) {
            Log.w(TAG, "deleteOwnedPendingUri failed for $uri: $error")
            return false
        }
        // A zero count means the selection matched nothing, for example because the row was
        // published in the meantime.
        if (deleted < 1) return false
        return try {
            readRow(resolver, uri) == null
        } catch (error: Exception) {
            Log.w(TAG, "deleteOwnedPendingUri post-delete inspect failed for $uri: $error")
            false
        }
    }

    /**
     * Used after a failed post-publish check. A missing row gives true, and a pending row goes
     * through deleteOwnedPendingUri. A published row is deleted only when its length differs from
     * a positive expected length, and true needs exactly one deleted row.
     */
    private fun deleteOwnedCorruptRow(
        resolver: ContentResolver,
        uri: Uri,
        expectedRelPath: String,
        expectedLength: Long,
    ): Boolean {
        val row = try {
            readRow(resolver, uri)
        } catch (error: Exception) {
            Log.w(TAG, "deleteOwnedCorruptRow inspect failed for $uri: $error")
            return false
        } ?: return true
        if (row.ownerPackage != context.packageName || row.relativePath != expectedRelPath) return false
        return when (row.isPending) {
            1 -> deleteOwnedPendingUri(resolver, uri, expectedRelPath)
            0 -> {
                val length = try {
                    queryExactByteLength(resolver, uri)
                } catch (error: Exception) {
                    Log.w(TAG, "deleteOwnedCorruptRow length probe failed for $uri: $error")
                    return false
                }
                // A published row with the expected length is never deleted here.
                if (length < 0L || expectedLength <= 0L || length == expectedLength) return false
                try {
                    resolver.delete(
                        uri,
                        "${MediaStore.Downloads.OWNER_PACKAGE_NAME} = ?",
                        arrayOf(context.packageName),
                    ) == 1
                } catch (error: Exception) {
                    Log.w(TAG, "deleteOwnedCorruptRow failed for $uri: $error")
                    false
                }
            }

            else -> false
        }
    }

    /**
     * On Android 11 (API 30) and later, pending rows are matched through the
     * QUERY_ARG_MATCH_PENDING bundle argument: MATCH_ONLY for pending rows only, MATCH_INCLUDE for
     * all rows. Earlier versions use setIncludePending on the URI, which always includes both.
     */
    private fun queryIncludingPending(
        resolver: ContentResolver,
        uri: Uri,
        projection: Array<String>,
        selection: String?,
        selectionArgs: Array<String>?,
        pendingOnly: Boolean,
    ): Cursor? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val args = Bundle().apply {
                if (selection != null) putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection)
                if (selectionArgs != null) {
                    putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs)
                }
                putInt(
                    MediaStore.QUERY_ARG_MATCH_PENDING,
                    if (pendingOnly) MediaStore.MATCH_ONLY else MediaStore.MATCH_INCLUDE,
                )
            }
            resolver.query(uri, projection, args, null)
        } else {
            resolver.query(MediaStore.setIncludePending(uri), projection, selection, selectionArgs, null)
        }
    }

    /**
     * Reads the size through a read-only descriptor. A null descriptor or negative statSize
     * throws, so a returned value is never negative.
     */
    private fun queryExactByteLength(resolver: ContentResolver, uri: Uri): Long {
        resolver.openFileDescriptor(uri, "r")?.use { descriptor ->
            val size = descriptor.statSize
            if (size >= 0) return size
        }
        throw IOException("MediaStore could not verify the saved file size")
    }

    /**
     * Rows are created and looked up on the primary external volume only.
     */
    private fun downloadsCollectionUri(): Uri =
        MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)

    /**
     * Checks only the URI's shape: scheme "content", authority "media", second-to-last path
     * segment "downloads", and a numeric last segment, as in segments
     * external_primary/downloads/42. Ownership is checked later by callers through readRow.
     */
    private fun parseOwnedDownloadsUri(uriString: String): Uri? {
        val uri = try {
            Uri.parse(uriString)
        } catch (_: Exception) {
            return null
        }
        if (uri.scheme != "content" || uri.authority != "media") return null
        val segments = uri.pathSegments
        if (segments.size < 3 || segments[segments.size - 2] != "downloads") return null
        if (segments.last().toLongOrNull() == null) return null
        return uri
    }

    /**
     * An IOException subtype, so catches aimed only at I/O errors must handle it first.
     */
    private class CancelledException : IOException("shared download save cancelled")

    /**
     * A snapshot of one row. relativePath is already normalized, and ownerPackage may be null when
     * the column is empty.
     */
    private data class RowInfo(
        val uri: Uri,
        val ownerPackage: String?,
        val isPending: Int,
        val relativePath: String,
    )

    fun isSupported(): Boolean = true

    companion object {
        private const val TAG = "SharedDownloadsSaver"

        private const val PENDING_PREFIX = "dlpending_"

        /**
         * Keys are 1 to 64 letters, digits, "_" or "-". This keeps "/", ".", "%" and spaces out of
         * pending names and the LIKE pattern.
         */
        private val OP_KEY_REGEX = Regex("^[A-Za-z0-9_-]{1,64}$")

        /**
         * Caps the number of rename updates tried per publish.
         */
        private const val MAX_NAME_ATTEMPTS = 100

        /**
         * Caps the number of candidate names considered, skipped ones included.
         */
        private const val MAX_NAME_SCAN = 10_000

        private const val COPY_BUFFER_BYTES = 64 * 1024

        private fun ConcurrentHashMap<String, AtomicInteger>.incrementMarker(key: String) {
            // compute runs atomically per key, so concurrent marks on the same key are all
            // counted.
            compute(key) { _, counter -> counter?.also { it.incrementAndGet() } ?: AtomicInteger(1) }
        }

        private fun ConcurrentHashMap<String, AtomicInteger>.decrementMarker(key: String) {
            // Returning null from compute removes the entry, so a key whose count reaches zero no
            // longer appears in the map.
            compute(key) { _, counter ->
                if (counter == null) null else if (counter.decrementAndGet() > 0) counter else null
            }
        }

        private fun cancelled(): Map<String, Any> =
            mapOf("status" to "error", "reason" to "cancelled", "message" to "cancelled")

        private fun pending(uri: Uri): Map<String, Any> =
            mapOf("status" to "pending", "uri" to uri.toString())

        internal fun isValidOpKey(opKey: String): Boolean = OP_KEY_REGEX.matches(opKey)

        /**
         * For example, " /Music\..\Live/ " becomes "Music/../Live" after trimming and slash
         * replacement, then "Music/Live". Dot segments are dropped rather than resolved, so the
         * result never leaves the Downloads root.
         */
        internal fun cleanSubfolder(folder: String): String {
            val segments = folder.trim().trim('/').replace('\\', '/').split('/')
            return segments.filter { it.isNotEmpty() && it != "." && it != ".." }.joinToString("/")
        }

        /**
         * Has a trailing slash, such as "Download/Music/", to match normalizeRelativePath output
         * in comparisons.
         */
        internal fun relativePathFor(cleanFolder: String): String {
            val root = Environment.DIRECTORY_DOWNLOADS
            return if (cleanFolder.isEmpty()) "$root/" else "$root/$cleanFolder/"
        }

        /**
         * Same path without the trailing slash, used for inserts and as the second form in the
         * folder query.
         */
        internal fun relativePathInsertValue(cleanFolder: String): String {
            val root = Environment.DIRECTORY_DOWNLOADS
            return if (cleanFolder.isEmpty()) root else "$root/$cleanFolder"
        }

        /**
         * For example, "/Download/Music" becomes "Download/Music/". Null or blank gives "", which
         * never equals a relativePathFor result.
         */
        internal fun normalizeRelativePath(raw: String?): String {
            if (raw.isNullOrBlank()) return ""
            val sanitized = raw.trim().replace('\\', '/').trimStart('/')
            return if (sanitized.endsWith('/')) sanitized else "$sanitized/"
        }

        /**
         * Keeps only the last path segment. For example, "a/b\c.txt " becomes "c.txt". "." and
         * ".." become empty so callers reject them.
         */
        internal fun sanitizeFileName(raw: String): String {
            val name = raw.substringAfterLast('/').substringAfterLast('\\').trim()
            return if (name == "." || name == "..") "" else name
        }

        /**
         * The extension is lowercased and kept only if it is 1 to 10 letters or digits. "x.tar.GZ"
         * gives ".gz", while ".bashrc" (dot at 0) and "file." get no suffix.
         */
        internal fun pendingDisplayName(opKey: String, fileName: String): String {
            val dot = fileName.lastIndexOf('.')
            val extension = if (dot <= 0 || dot >= fileName.length - 1) {
                ""
            } else {
                fileName.substring(dot + 1).lowercase(Locale.ROOT)
            }
            val suffix = if (extension.matches(Regex("^[a-z0-9]{1,10}$"))) {
                ".$extension"
            } else {
                ""
            }
            return "$PENDING_PREFIX$opKey$suffix"
        }

        /**
         * Accepts the exact pending name, the bare prefix, or the prefix followed by '.', ' ' or
         * '(' such as "dlpending_k1 (1).pdf". The next-character rule keeps key "k1" from matching
         * "dlpending_k12". The index is in range because the name is longer than the prefix there.
         */
        internal fun matchesPendingName(actualName: String, pendingName: String, prefix: String): Boolean {
            return actualName == pendingName ||
                actualName == prefix ||
                (actualName.startsWith(prefix) && actualName[prefix.length].let {
                    it == '.' || it == ' ' || it == '('
                })
        }

        /**
         * For example, ("a.pdf", 3) gives "a (3).pdf", ("README", 2) gives "README (2)" and
         * (".env", 2) gives ".env (2)". Index 1 or less returns the name unchanged.
         */
        internal fun numberedFileName(fileName: String, index: Int): String {
            if (index <= 1) return fileName
            val dot = fileName.lastIndexOf('.')
            val suffix = if (dot <= 0 || dot >= fileName.length - 1) {
                " ($index)"
            } else {
                " ($index)${fileName.substring(dot)}"
            }
            val base = if (dot <= 0 || dot >= fileName.length - 1) {
                fileName
            } else {
                fileName.substring(0, dot)
            }
            return "$base$suffix"
        }

        /**
         * For example, "a.PDF" looks up "pdf". A name with no dot, or an extension the platform
         * map does not know, falls back to application/octet-stream.
         */
        internal fun mimeTypeForFileName(fileName: String): String {
            val extension = fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)
            if (extension.isEmpty()) return "application/octet-stream"
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                ?: "application/octet-stream"
        }

        /**
         * Walks the whole cause chain, so an out-of-space error wrapped inside another exception
         * is still recognised.
         */
        internal fun isOutOfSpaceError(error: Throwable): Boolean {
            var current: Throwable? = error
            while (current != null) {
                val message = current.message.orEmpty()
                if (message.contains("ENOSPC", ignoreCase = true) ||
                    message.contains("No space left", ignoreCase = true) ||
                    message.contains("Insufficient space", ignoreCase = true)
                ) {
                    return true
                }
                current = current.cause
            }
            return false
        }
    }
}
