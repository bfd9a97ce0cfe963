// Stand-in for the Sendbird Chat SDK's SQLite table base (see stubs/sendbird/com/sendbird/android/SendbirdChat.kt):
// a table read through reader and written through writer; the subclass maps rows to entities.
package com.sendbird.android.internal.caching.db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

abstract class ContentProvider<T>(protected val writer: SQLiteDatabase, protected val reader: SQLiteDatabase) {
    abstract val tableName: String

    abstract fun cursorToEntity(cursor: Cursor): T?

    abstract fun toContentValues(content: T): ContentValues

    protected fun query(
        table: String,
        columns: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        orderBy: String?,
        limit: String? = null
    ): Cursor? = reader.query(table, columns, selection, selectionArgs, null, null, orderBy, limit)

    /** Throws SQLException when the row can't be inserted, e.g. its key exists. */
    protected fun insertOrThrow(table: String, values: ContentValues): Long = writer.insertOrThrow(table, null, values)

    protected fun update(table: String, values: ContentValues, whereClause: String?, whereArgs: Array<String>?): Int =
        writer.update(table, values, whereClause, whereArgs)

    protected fun delete(table: String, whereClause: String?, whereArgs: Array<String>?): Int =
        writer.delete(table, whereClause, whereArgs)
}

/** Runs block in a transaction, committed when it returns. */
inline fun <T> SQLiteDatabase.transaction(block: () -> T): T {
    beginTransaction()
    try {
        return block().also { setTransactionSuccessful() }
    } finally {
        endTransaction()
    }
}
