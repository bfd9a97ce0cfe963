/*
 * Exercises the poll cache on an in-memory SQLite database. It covers storing, reading, soft
 * deleting and clearing polls. Upserts are merged with the stored row so the newer data wins. Vote
 * and update events apply only to polls already cached. JUnit builds a new instance, and so a new
 * cache and empty database, for each test. Newer is judged by a poll's latest update time, the
 * greatest updatedAt of its details and options.
 */
package com.sendbird.android.internal.poll

import com.sendbird.android.internal.caching.DB
import com.sendbird.android.internal.caching.PollDataSourceImpl
import com.sendbird.android.internal.main.SendbirdContext
import com.sendbird.android.internal.network.RequestQueue
import com.sendbird.android.poll.Poll
import com.sendbird.android.poll.PollDetails
import com.sendbird.android.poll.PollOption
import com.sendbird.android.poll.PollStatus
import com.sendbird.android.poll.PollUpdateEvent
import com.sendbird.android.poll.PollVoteEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PollCacheManagerTest {
    /**
     * SendbirdContext() has local caching on by default, so jobs reach the database. DB with a
     * null name keeps its database in memory.
     */
    private val cache = PollCacheManager.create(SendbirdContext(), RequestQueue(), DB(RuntimeEnvironment.getApplication(), null))
    private val count get() = (cache.pollDataSource as PollDataSourceImpl).count()
    private val countAll get() = (cache.pollDataSource as PollDataSourceImpl).count(includeDeleted = true)

    /** A poll whose details and first option ("yes") were updated at updatedAt. */
    private fun poll(id: Long, title: String, updatedAt: Long, yesVotes: Long = 0) = Poll(
        id, title, PollDetails(10, updatedAt, listOf(PollOption(1, "yes", yesVotes, updatedAt), PollOption(2, "no", 0, 10)))
    )

    /**
     * Gives the vote counts in option order, yes then no. details!! throws for a poll without
     * details.
     */
    private fun Poll.votes() = details!!.options.map { it.voteCount }

    @Test
    fun insertGetSoftDeleteCountAndClear() {
        // Both polls are dated 100, so their latest update is 100; the "no" option's 10 is older.
        cache.upsertPoll(poll(1, "Lunch?", 100, yesVotes = 3))
        cache.upsertPoll(poll(2, "Party?", 100))
        assertEquals("Lunch?", cache.getPoll(1)!!.title)
        assertEquals(listOf(3L, 0L), cache.getPoll(1)!!.votes())
        assertNull(cache.getPoll(3))

        // deletePoll returns how many polls it marked deleted: 1 for a cached id, 0 for an unknown
        // one.
        assertEquals(1, cache.deletePoll(1))
        assertEquals(0, cache.deletePoll(3))
        assertNull(cache.getPoll(1))
        assertEquals(1, count)
        assertEquals(2, countAll)

        // clearDb removes every row, soft-deleted ones included, and reports true.
        assertTrue(cache.clearDb())
        assertEquals(0, countAll)
    }

    @Test
    fun upsertMergesNewerDataAndKeepsANewerStoredRow() {
        cache.upsertPoll(poll(1, "Lunch?", 100))
        // Data dated 200 beats the stored 100, so its title and yes count of 4 replace the old
        // values. upsertPoll returns the poll as stored.
        assertEquals("Lunch at 12?", cache.upsertPoll(poll(1, "Lunch at 12?", 200, yesVotes = 4)).title)
        assertEquals(listOf(4L, 0L), cache.getPoll(1)!!.votes())

        // Incoming data dated 150 is older than the stored 200, so the merge keeps the stored
        // title and the row is not overwritten.
        val merged = cache.upsertPoll(poll(1, "Lunch?", 150))
        assertEquals("Lunch at 12?", merged.title)
        assertEquals("Lunch at 12?", cache.getPoll(1)!!.title)

        // a soft-deleted poll takes newer data but stays hidden
        cache.deletePoll(1)
        // countAll stays 1, so the newer data updates the same row instead of adding one, and the
        // deleted mark survives.
        cache.upsertPoll(poll(1, "Dinner?", 300))
        assertNull(cache.getPoll(1))
        assertEquals(1, countAll)
    }

    @Test
    fun voteAndUpdateEventsApplyOnlyToCachedPollsAndNewerData() {
        // Events for a poll that is not cached give null and, as countAll shows, create no row.
        assertNull(cache.updatePollVoteEvent(PollVoteEvent(1, 200, mapOf(1L to 5L))))
        assertNull(cache.updatePollUpdateEvent(PollUpdateEvent(poll(1, "Lunch?", 200), PollStatus.OPEN)))
        assertEquals(0, countAll)

        cache.upsertPoll(poll(1, "Lunch?", 100, yesVotes = 1))
        // The vote event at 200 is newer than the yes option's 100, so its count becomes 5 and the
        // option's time becomes 200. The event at 150 is then older, and its count of 2 is
        // dropped.
        assertEquals(listOf(5L, 0L), cache.updatePollVoteEvent(PollVoteEvent(1, 200, mapOf(1L to 5L)))!!.votes())
        assertEquals(listOf(5L, 0L), cache.updatePollVoteEvent(PollVoteEvent(1, 150, mapOf(1L to 2L)))!!.votes())
        assertEquals(listOf(5L, 0L), cache.getPoll(1)!!.votes())

        // After the vote, the stored poll's latest update is 200, from the yes option. An update
        // dated 120 therefore leaves the title "Lunch?", while one dated 250 replaces it.
        assertEquals("Lunch?", cache.updatePollUpdateEvent(PollUpdateEvent(poll(1, "Brunch?", 120), PollStatus.OPEN))!!.title)
        assertEquals("Brunch?", cache.updatePollUpdateEvent(PollUpdateEvent(poll(1, "Brunch?", 250), PollStatus.OPEN))!!.title)
        assertEquals("Brunch?", cache.getPoll(1)!!.title)

        // A REMOVED status sticks even though the event's data, dated 50, is older, so the title
        // stays "Brunch?". Unlike a deletePoll, the poll is still returned by getPoll.
        cache.updatePollUpdateEvent(PollUpdateEvent(poll(1, "ignored", 50), PollStatus.REMOVED))
        assertEquals(PollStatus.REMOVED, cache.getPoll(1)!!.status)
        assertEquals("Brunch?", cache.getPoll(1)!!.title)
    }
}
