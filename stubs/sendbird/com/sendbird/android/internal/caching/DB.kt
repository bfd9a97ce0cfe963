// Stand-in for the Sendbird Chat SDK's local cache database (see stubs/sendbird/com/sendbird/android/SendbirdChat.kt):
// one SQLite database (in memory when name is null) holding the poll table, and its DAO.
package com.sendbird.android.internal.caching

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.sendbird.android.internal.caching.db.PollDao
import com.sendbird.android.internal.poll.PollDaoImpl

class DB(context: Context, name: String?) {
    private val helper = object : SQLiteOpenHelper(context, name, null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE sendbird_poll_table (poll_id INTEGER PRIMARY KEY, title TEXT, serialized_data BLOB, " +
                    "created_at INTEGER, updated_at INTEGER, deleted INTEGER NOT NULL DEFAULT 0)"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    val pollDao: PollDao = PollDaoImpl(helper.writableDatabase, helper.readableDatabase)
}
