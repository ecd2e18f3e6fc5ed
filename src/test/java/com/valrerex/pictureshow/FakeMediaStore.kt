/*
 * Backs MediaStore URIs with SQL tables so the app's gallery queries run on the host. register
 * creates the provider under "media", and add then inserts rows through the same insert that
 * resolver clients reach. Every call maps the uri to a table by its second path segment. Writes
 * notify that uri, so cursors from query that watch it see the change.
 */
package com.valrerex.pictureshow

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import org.robolectric.Robolectric

/**
 * The host's MediaStore: Robolectric has none, so tests register this provider under "media".
 * Each of content://media/external/{images,audio,video}/media is a table of an in-memory database;
 * as MediaStore does, its cursors watch their uri and every change is notified.
 */
class FakeMediaStore : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        // create(null) opens an in-memory database that lasts as long as this provider instance.
        db = SQLiteDatabase.create(null)
        for (table in listOf("images", "audio", "video")) {
            // All three tables share one column set, so a row for any media type fits any table.
            db.execSQL("CREATE TABLE $table (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, " +
                    "date_modified INTEGER, datetaken INTEGER, width INTEGER, height INTEGER, bucket_id INTEGER, " +
                    "bucket_display_name TEXT, mime_type TEXT, duration INTEGER, album TEXT)")
        }
        return true
    }

    private fun table(uri: Uri) = uri.pathSegments[1]

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
            SQLiteQueryBuilder().apply { tables = table(uri) }
                    .query(db, projection, selection, selectionArgs, null, null, sortOrder)
                    .apply { setNotificationUri(context.contentResolver, uri) }

    /**
     * The new row id is appended to the uri; a failed insert returns -1 and gives a uri ending in
     * -1.
     */
    override fun insert(uri: Uri, values: ContentValues): Uri =
            Uri.withAppendedPath(uri, db.insert(table(uri), null, values).toString()).also { changed(uri) }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) =
            db.update(table(uri), values, selection, selectionArgs).also { changed(uri) }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) =
            db.delete(table(uri), selection, selectionArgs).also { changed(uri) }

    private fun changed(uri: Uri) = context.contentResolver.notifyChange(uri, null)

    override fun getType(uri: Uri): String? = null

    companion object {
        fun register(): FakeMediaStore = Robolectric.buildContentProvider(FakeMediaStore::class.java).create("media").get()
    }

    fun add(uri: Uri, vararg values: Pair<String, Any>) {
        insert(uri, ContentValues().apply {
            // Numbers are stored as Long, so a fractional value is cut by toLong. Everything else
            // is stored as its string.
            values.forEach { (key, value) -> if (value is Number) put(key, value.toLong()) else put(key, value.toString()) }
        })
    }
}
