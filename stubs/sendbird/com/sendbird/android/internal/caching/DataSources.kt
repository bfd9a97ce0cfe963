// Stand-in for the Sendbird Chat SDK's cache data sources (see stubs/sendbird/com/sendbird/android/SendbirdChat.kt):
// the poll data source's interface and the base that runs jobs on a DAO of the database.
package com.sendbird.android.internal.caching

import com.sendbird.android.internal.log.Logger
import com.sendbird.android.internal.main.SendbirdContext
import com.sendbird.android.poll.Poll
import com.sendbird.android.poll.PollUpdateEvent
import com.sendbird.android.poll.PollVoteEvent

interface PollDataSource {
    fun getPoll(pollId: Long): Poll?
    fun upsertPoll(poll: Poll): Poll
    fun deletePoll(pollId: Long): Int
    fun updatePollUpdateEvent(event: PollUpdateEvent): Poll?
    fun updatePollVoteEvent(event: PollVoteEvent): Poll?
    fun clearDb(): Boolean
    fun clearMemoryCache()
}

abstract class BaseDataSource<D>(open val context: SendbirdContext, open val db: DB) {
    abstract fun getDao(): D

    /** Runs job on the DAO when local caching is on; otherwise, or when it fails, gives default. */
    fun <R> addDBJob(default: R, job: (D) -> R): R =
        if (context.useLocalCaching) addDBJobForced(default, false, job) else default

    /** Runs job on the DAO whether local caching is on or not; a failure gives default, or is thrown. */
    fun <R> addDBJobForced(default: R, throwOnError: Boolean, job: (D) -> R): R = try {
        job(getDao())
    } catch (e: Exception) {
        if (throwOnError) throw e
        Logger.w("db job failed: $e")
        default
    }
}
