/*
 * Reads and writes cached polls through PollDao. Each method logs the call and runs its DAO work
 * inside addDBJob or addDBJobForced from BaseDataSource, passing a default of the return type
 * together with a lambda that receives the DAO. The two event handlers share one pattern. They
 * load the cached poll and return null if it is absent. They then decide whether the event applies
 * and write the result back with upsert.
 */
package com.sendbird.android.internal.caching

import com.sendbird.android.internal.caching.db.PollDao
import com.sendbird.android.internal.log.Logger
import com.sendbird.android.internal.main.SendbirdContext
import com.sendbird.android.poll.Poll
import com.sendbird.android.poll.PollStatus
import com.sendbird.android.poll.PollUpdateEvent
import com.sendbird.android.poll.PollVoteEvent

internal class PollDataSourceImpl internal constructor(
    override val context: SendbirdContext,
    override val db: DB
) : BaseDataSource<PollDao>(context, db), PollDataSource {

    override fun getDao(): PollDao = db.pollDao

    override fun getPoll(pollId: Long): Poll? {
        Logger.dev(">> PollDataSource::getPoll(pollId: $pollId)")
        return addDBJob(null) { dao -> dao.get(pollId) }
    }

    override fun upsertPoll(poll: Poll): Poll {
        Logger.dev(">> PollDataSource::upsertPoll(poll: $poll)")
        return addDBJob(poll) { dao: PollDao -> dao.upsert(poll) }
    }

    override fun deletePoll(pollId: Long): Int {
        Logger.dev(">> PollDataSource::deletePoll(pollId: $pollId)")
        return addDBJobForced(0, false) { dao: PollDao -> dao.delete(pollId) }
    }

    override fun updatePollUpdateEvent(event: PollUpdateEvent): Poll? {
        Logger.dev(">> PollDataSource::updatePollUpdateEvent(): $event")
        return addDBJob(null) { dao ->
            val targetPoll = dao.get(event.poll.id) ?: return@addDBJob null
            // REMOVED is applied without a version check; other statuses first compare against the
            // cached copy.
            when (event.status) {
                PollStatus.REMOVED -> {
                    dao.upsert(targetPoll.removedInstance())
                }
                else -> {
                    // The result is tested with == true, so a null result counts as not outdated
                    // and the event's poll is stored.
                    val isPollUpdateEventOutdated = targetPoll.isNewerThan(event.poll)
                    if (isPollUpdateEventOutdated == true) return@addDBJob targetPoll

                    dao.upsert(event.poll)
                }
            }
        }
    }

    override fun updatePollVoteEvent(event: PollVoteEvent): Poll? {
        Logger.dev(">> PollDataSource::updatePollVoteEvent(): $event")
        return addDBJob(null) { dao ->
            val targetPoll = dao.get(event.pollId) ?: return@addDBJob null

            // If cached poll detail is empty, there is no need to apply the vote.
            if (targetPoll.details == null) return@addDBJob targetPoll.also {
                Logger.w("cached poll detail is empty")
            }

            var isAnyOptionChanged = false
            for (option in targetPoll.details.options) {
                // applyVoteEvent is evaluated before the accumulator, so every option is updated
                // even after one reports a change. Example: A changed, B unchanged gives true and
                // a single upsert.
                isAnyOptionChanged = option.applyVoteEvent(event) or isAnyOptionChanged
            }
            // Writes only when some option changed; otherwise the cached instance is returned
            // without a write.
            if (isAnyOptionChanged) dao.upsert(targetPoll) else targetPoll
        }
    }

    override fun clearDb(): Boolean {
        Logger.dev(">> PollDataSource::clearAll()")
        // The value returned by clear is discarded and true is reported.
        return addDBJobForced(true, true) { dao: PollDao -> dao.clear().let { true } }
    }

    fun count(includeDeleted: Boolean = false): Int {
        Logger.dev(">> PollDataSource::count(). includeDeleted:$includeDeleted")
        return addDBJob(0) { dao: PollDao -> dao.count(includeDeleted) }
    }

    /**
     * Intentionally a no-op; no in-memory cache is held here.
     */
    override fun clearMemoryCache() {}
}
