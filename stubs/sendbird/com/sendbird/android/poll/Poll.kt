// Stand-in for the Sendbird Chat SDK's poll types (see stubs/sendbird/com/sendbird/android/SendbirdChat.kt):
// the members the poll cache calls. A poll serializes to JSON; merge and the events keep the newest data,
// judged by the latest update time of the poll's details and options.
package com.sendbird.android.poll

import org.json.JSONArray
import org.json.JSONObject

enum class PollStatus { OPEN, CLOSED, REMOVED }

class PollOption(val id: Long, val text: String, voteCount: Long, updatedAt: Long) {
    var voteCount = voteCount
        private set
    var updatedAt = updatedAt
        private set

    /** Takes the event's vote count for this option when the event is newer; true when it changed. */
    fun applyVoteEvent(event: PollVoteEvent): Boolean {
        val count = event.voteCounts[id] ?: return false
        if (event.ts <= updatedAt) return false
        voteCount = count
        updatedAt = event.ts
        return true
    }
}

class PollDetails(val createdAt: Long, val updatedAt: Long, val options: List<PollOption>)

/** A poll's vote counts (option id to count) as of ts. */
class PollVoteEvent(val pollId: Long, val ts: Long, val voteCounts: Map<Long, Long>)

class PollUpdateEvent(val poll: Poll, val status: PollStatus)

class Poll(val id: Long, val title: String, val details: PollDetails?, val status: PollStatus = PollStatus.OPEN) {
    private val latestUpdate: Long
        get() = details?.let { d -> maxOf(d.updatedAt, d.options.maxOfOrNull { it.updatedAt } ?: -1L) } ?: -1L

    /** Null when either poll has no details to compare. */
    fun isNewerThan(other: Poll): Boolean? =
        if (details == null || other.details == null) null else latestUpdate > other.latestUpdate

    /** This poll marked as removed, as a new instance. */
    fun removedInstance(): Poll = Poll(id, title, details, PollStatus.REMOVED)

    /**
     * The newer poll's title, status and options (the incoming one unless this is newer), each option
     * replaced by the other poll's where that is newer; a removal stays.
     */
    fun merge(other: Poll): Poll {
        val (newer, older) = if (isNewerThan(other) == true) this to other else other to this
        val details = newer.details?.let { d ->
            PollDetails(
                d.createdAt,
                maxOf(d.updatedAt, older.details?.updatedAt ?: -1L),
                d.options.map { o -> older.details?.options?.firstOrNull { it.id == o.id && it.updatedAt > o.updatedAt } ?: o }
            )
        } ?: older.details
        val removed = status == PollStatus.REMOVED || other.status == PollStatus.REMOVED
        return Poll(id, newer.title, details, if (removed) PollStatus.REMOVED else newer.status)
    }

    fun serialize(): ByteArray = JSONObject()
        .put("id", id)
        .put("title", title)
        .put("status", status.name)
        .put("details", details?.let { d ->
            JSONObject().put("createdAt", d.createdAt).put("updatedAt", d.updatedAt).put("options", JSONArray(d.options.map {
                JSONObject().put("id", it.id).put("text", it.text).put("voteCount", it.voteCount).put("updatedAt", it.updatedAt)
            }))
        } ?: JSONObject.NULL)
        .toString().toByteArray()

    override fun toString() = "Poll(id=$id, title=$title, status=$status, updatedAt=$latestUpdate)"

    companion object {
        fun buildFromSerializedData(data: ByteArray?): Poll? {
            val json = JSONObject(String(data ?: return null))
            val details = json.optJSONObject("details")?.let { d ->
                val options = d.getJSONArray("options")
                PollDetails(d.getLong("createdAt"), d.getLong("updatedAt"), (0 until options.length()).map {
                    val o = options.getJSONObject(it)
                    PollOption(o.getLong("id"), o.getString("text"), o.getLong("voteCount"), o.getLong("updatedAt"))
                })
            }
            return Poll(json.getLong("id"), json.getString("title"), details, PollStatus.valueOf(json.getString("status")))
        }
    }
}
