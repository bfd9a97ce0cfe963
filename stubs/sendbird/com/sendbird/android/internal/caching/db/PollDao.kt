// Stand-in for the Sendbird Chat SDK's poll table access (see stubs/sendbird/com/sendbird/android/SendbirdChat.kt),
// implemented by PollDaoImpl.
package com.sendbird.android.internal.caching.db

import com.sendbird.android.poll.Poll

interface PollDao {
    fun get(pollId: Long): Poll?
    fun upsert(poll: Poll): Poll
    fun delete(pollId: Long): Int
    fun count(includeDeleted: Boolean): Int
    fun clear()
}
