// Stand-in for Android's media provider (part of the device, not in Robolectric): the MediaStore Downloads
// collection as SharedDownloadsSaver uses it, with rows in SQLite and the bytes of each row in a file of its own.
// The start and the tests register it for the authority "media", as the device has it.
package com.android.providers.media

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException

class MediaProvider : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    private lateinit var dir: File

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE $TABLE (${MediaStore.Downloads._ID} INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "${MediaStore.Downloads.DISPLAY_NAME} TEXT, ${MediaStore.Downloads.MIME_TYPE} TEXT, " +
                "${MediaStore.Downloads.RELATIVE_PATH} TEXT, ${MediaStore.Downloads.IS_PENDING} INTEGER DEFAULT 0, " +
                "${MediaStore.Downloads.OWNER_PACKAGE_NAME} TEXT)",
        )
        dir = File(context!!.filesDir, "media").apply { mkdirs() }
        return true
    }

    override fun shutdown() = db.close()

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values ?: ContentValues())
        row.put(MediaStore.Downloads.OWNER_PACKAGE_NAME, callingPackage ?: context!!.packageName)
        row.getAsString(MediaStore.Downloads.RELATIVE_PATH)?.let {
            row.put(MediaStore.Downloads.RELATIVE_PATH, it.trimEnd('/') + "/")
        }
        val id = db.insertOrThrow(TABLE, null, row)
        fileOf(id).createNewFile()
        return ContentUris.withAppendedId(uri, id)
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?,
    ): Cursor = query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null)

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        queryArgs: Bundle?,
        cancellationSignal: CancellationSignal?,
    ): Cursor {
        val args = queryArgs ?: Bundle.EMPTY
        val pending = when (args.getInt(MediaStore.QUERY_ARG_MATCH_PENDING, MediaStore.MATCH_DEFAULT)) {
            MediaStore.MATCH_INCLUDE -> null
            MediaStore.MATCH_ONLY -> "${MediaStore.Downloads.IS_PENDING} = 1"
            else -> "${MediaStore.Downloads.IS_PENDING} = 0"
        }
        val (where, whereArgs) = where(
            uri,
            args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
            args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS),
            pending,
        )
        return db.query(TABLE, projection, where, whereArgs, null, null, null)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val (where, whereArgs) = where(uri, selection, selectionArgs)
        return db.update(TABLE, values, where, whereArgs)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val (where, whereArgs) = where(uri, selection, selectionArgs)
        db.query(TABLE, arrayOf(MediaStore.Downloads._ID), where, whereArgs, null, null, null).use { cursor ->
            while (cursor.moveToNext()) fileOf(cursor.getLong(0)).delete()
        }
        return db.delete(TABLE, where, whereArgs)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val id = itemId(uri)
        val (where, whereArgs) = where(uri, null, null)
        if (id == null || DatabaseUtils.queryNumEntries(db, TABLE, where, whereArgs) == 0L) {
            throw FileNotFoundException("no media row for $uri")
        }
        return ParcelFileDescriptor.open(fileOf(id), ParcelFileDescriptor.parseMode(mode))
    }

    private fun fileOf(id: Long) = File(dir, id.toString())

    private fun itemId(uri: Uri): Long? = uri.lastPathSegment?.toLongOrNull()

    /** The caller's selection, an extra clause, and the item's id for an item uri, all ANDed. */
    private fun where(
        uri: Uri,
        selection: String?,
        selectionArgs: Array<String>?,
        extra: String? = null,
    ): Pair<String?, Array<String>> {
        val id = itemId(uri)
        val clauses = listOfNotNull(selection?.let { "($it)" }, extra, id?.let { "${MediaStore.Downloads._ID} = ?" })
        val args = selectionArgs.orEmpty().asList() + listOfNotNull(id?.toString())
        return clauses.joinToString(" AND ").ifEmpty { null } to args.toTypedArray()
    }

    private companion object {
        const val TABLE = "downloads"
    }
}
