/*
 * Stores polls in an SQLite table, turning each Poll into a row and back. The serialized_data blob
 * holds the full object, while other columns hold the poll id, title and timestamps for filtering.
 * Deleting by id is a soft delete that sets the deleted flag, and reads and counts skip flagged
 * rows unless told otherwise. upsert first tries a plain insert and, when that throws, falls back
 * to update. update loads the stored poll (deleted or not), merges the incoming one into it and
 * writes the result inside a writer transaction, guarded by updated_at so older data does not
 * overwrite newer rows.
 */
package com.sendbird.android.internal.poll

import android.content.ContentValues
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase

import com.sendbird.android.channel.BaseChannel
import com.sendbird.android.channel.GroupChannel
import com.sendbird.android.channel.MessageTypeFilter
import com.sendbird.android.internal.caching.db.ContentProvider
import com.sendbird.android.internal.caching.db.PollDao
import com.sendbird.android.internal.caching.db.transaction
import com.sendbird.android.internal.constant.DbSet
import com.sendbird.android.internal.log.Logger
import com.sendbird.android.internal.log.PredefinedTag
import com.sendbird.android.internal.message.MessageChunk
import com.sendbird.android.message.AdminMessage
import com.sendbird.android.message.BaseMessage
import com.sendbird.android.message.FileMessage
import com.sendbird.android.message.UserMessage
import com.sendbird.android.poll.Poll
import kotlin.math.max

internal class PollDaoImpl(writer: SQLiteDatabase, reader: SQLiteDatabase) :
    ContentProvider<Poll>(writer, reader), PollDao {
    override val tableName: String
        get() = "sendbird_poll_table"

    /**
     * Counts rows by fetching them with a cursor and reading its size. With includeDeleted false
     * only rows whose deleted column is 0 are counted, and a null cursor counts as 0.
     */
    override fun count(includeDeleted: Boolean): Int {
        Logger.devt(
            PredefinedTag.DB,
            ">> PollDaoImpl::count(). includeDeleted: $includeDeleted"
        )
        var cursor: Cursor? = null
        try {
            cursor = query(
                tableName,
                null,
                if (includeDeleted) null else "deleted = ?",
                if (includeDeleted) null else arrayOf("0"),
                null, null
            )
            return cursor?.count ?: 0
        } finally {
            if (cursor != null && !cursor.isClosed) {
                cursor.close()
            }
        }
    }

    /**
     * Physically removes every row, unlike delete(pollId), which only flags one.
     */
    override fun clear() {
        Logger.devt(PredefinedTag.DB, ">> PollDaoImpl::clear()")
        delete(tableName, null, null)
    }

    /**
     * Soft delete: marks matching rows with deleted = 1 and returns how many rows changed, so an
     * unknown pollId returns 0. The row stays in the table and is still found by the private get
     * when includeDeleted is true.
     */
    override fun delete(pollId: Long): Int {
        Logger.devt(PredefinedTag.DB, ">> PollDaoImpl::delete() pollId=$pollId")
        val arg = arrayOf(pollId.toString())
        val cv = ContentValues().apply {
            put("deleted", "1")
        }
        return super.update(tableName, cv, "poll_id = ?", arg)
    }

    override fun upsert(poll: Poll): Poll {
        Logger.devt(PredefinedTag.DB, ">> PollDaoImpl::upsert(): $poll")
        return try {
            super.insertOrThrow(tableName, toContentValues(poll))
            poll
        } catch (e: SQLException) {
            update(poll)
        }
    }

    /**
     * Returns the merged poll even when the guarded write below matches no row. When no stored row
     * exists it returns the input unchanged without writing anything. The deleted flag is not
     * among the written values, so a soft-deleted row stays flagged.
     */
    private fun update(poll: Poll): Poll {
        Logger.devt(PredefinedTag.DB, ">> PollDaoImpl::update(): $poll")
        return writer.transaction {
            // Takes the newest timestamp among the details and its options. For example, details
            // at 200 with options at 150 and 250 gives 250. With no details or no options, that
            // side falls back to -1.
            val updatedAtMax = maxOf(
                poll.details?.updatedAt ?: -1L,
                poll.details?.options?.maxByOrNull { it.updatedAt }?.updatedAt ?: -1L
            )
            // Includes soft-deleted rows so a flagged poll is still merged rather than skipped.
            val dbPoll = get(poll.id, includeDeleted = true)
            if (dbPoll == null) {
                poll
            } else {
                dbPoll.merge(poll).also { mergedPoll ->
                    val cv = toContentValues(mergedPoll)
                    // For example, with updatedAtMax 250 a stored row whose updated_at is 300
                    // keeps its values, while one at 240 is overwritten.
                    if (updatedAtMax > 0) {
                        // Skip the write if the stored row is already newer.
                        super.update(
                            tableName,
                            cv,
                            "poll_id = ? AND updated_at <= ?",
                            arrayOf(poll.id.toString(), updatedAtMax.toString())
                        )
                    } else {
                        // Without a positive timestamp (for example -1 when details are null) the
                        // write is unconditional.
                        super.update(
                            tableName,
                            cv,
                            "poll_id = ?",
                            arrayOf(poll.id.toString())
                        )
                    }

                    Logger.devt(PredefinedTag.DB, "mergedPoll: $mergedPoll")
                }
            }
        }
    }

    override fun get(pollId: Long): Poll? {
        return get(pollId, false)
    }

    /**
     * Looks up one poll by id, adding the deleted = 0 condition only when includeDeleted is false.
     */
    private fun get(pollId: Long, includeDeleted: Boolean): Poll? {
        Logger.devt(
            PredefinedTag.DB,
            ">> PollDaoImpl::get(). pollId: $pollId, includeDeleted: $includeDeleted"
        )
        var cursor: Cursor? = null
        val selection =
            if (includeDeleted) "poll_id = ?" else "poll_id = ? AND deleted = ?"
        val args = if (includeDeleted) arrayOf(pollId.toString()) else arrayOf(pollId.toString(), "0")
        try {
            cursor = query(
                tableName,
                DbSet.POLL_COLUMNS_SERIALIZE,
                selection,
                args,
                null
            )
            if (cursor == null || cursor.count == 0) {
                return null
            }
            // Only the first matching row is decoded.
            cursor.moveToFirst()
            return cursorToEntity(cursor)
        } finally {
            if (cursor != null && !cursor.isClosed) {
                cursor.close()
            }
        }
    }

    /**
     * The when subject is the class literal Poll::class, so only the Poll::class branch can match.
     * Each row is therefore rebuilt from its serialized_data blob by Poll.buildFromSerializedData.
     */
    override fun cursorToEntity(cursor: Cursor): Poll? {
        val serialized = cursor.getBlob(cursor.getColumnIndexOrThrow("serialized_data"))
        return when (Poll::class) {
            GroupChannel::class -> {
                (BaseChannel.buildFromSerializedData(serialized) as? GroupChannel)
                    ?.apply {
                        val oldestTs = cursor.getLong(cursor.getColumnIndexOrThrow("synced_range_oldest"))
                        if (oldestTs > 0) {
                            val range = MessageChunk(
                                oldestTs,
                                cursor.getLong(cursor.getColumnIndexOrThrow("synced_range_latest")),
                                cursor.getInt(cursor.getColumnIndexOrThrow("synced_range_prev_done")) == 1
                            )
                            updateMessageChunk(range)
                        }
                    } as? Poll
            }

            BaseMessage::class -> {
                BaseMessage.buildFromSerializedData(serialized) as? Poll
            }

            Poll::class -> {
                Poll.buildFromSerializedData(serialized)
            }

            else -> null
        }
    }

    /**
     * Uses the same class-literal dispatch as cursorToEntity, so only the Poll::class branch
     * applies. poll_id and title are always filled, and the other columns only when details exist.
     */
    override fun toContentValues(content: Poll): ContentValues {
        val cv = ContentValues()
        when (Poll::class) {
            GroupChannel::class -> {
                (content as GroupChannel).apply {
                    cv.put("channel_url", url)
                    cv.put("created_at", createdAt)
                    cv.put("has_last_message", if (lastMessage != null) 1 else 0)
                    cv.put("is_frozen", if (isFrozen) 1 else 0)
                    cv.put("is_super", if (isSuper) 1 else 0)
                    cv.put("is_broadcast", if (isBroadcast) 1 else 0)
                    cv.put("is_exclusive", if (isExclusive) 1 else 0)
                    cv.put("is_public", if (isPublic) 1 else 0)
                    cv.put("custom_type", customType)
                    cv.put("member_count", memberCount)
                    cv.put("member_state", myMemberState.value)
                    cv.put("channel_name", name)
                    cv.put("last_message_ts", lastMessage?.createdAt ?: createdAt)
                    cv.put("serialized_data", serialize())

                    cv.put("synced_range_oldest", messageChunk?.oldestTs ?: 0L)
                    cv.put("synced_range_latest", messageChunk?.latestTs ?: 0L)
                    cv.put("synced_range_prev_done", if (messageChunk?.prevSyncDone == true) 1 else 0)
                }
            }
            Poll::class -> {
                cv.put("poll_id", content.id)
                cv.put("title", content.title)

                // With no details the values lack serialized_data, created_at and updated_at, so
                // such a poll is stored without its serialized form.
                val details = content.details ?: return cv
                cv.put("serialized_data", content.serialize())
                cv.put("created_at", details.createdAt)
                // updated_at matches the guard value computed in update. For example,
                // details.updatedAt 100 with options at 90 and 130 stores 130. An empty option
                // list gives -1, which leaves details.updatedAt.
                val maxOptionUpdatedAt = details.options.maxByOrNull { it.updatedAt }?.updatedAt ?: -1L
                cv.put("updated_at", max(details.updatedAt, maxOptionUpdatedAt))
            }
            BaseMessage::class -> {
                (content as BaseMessage).apply {
                    cv.put("channel_url", channelUrl)
                    cv.put("message_id", messageId)
                    cv.put("request_id", requestId)
                    cv.put("created_at", createdAt)
                    cv.put("updated_at", updatedAt)
                    cv.put("sending_status", sendingStatus.value)

                    cv.put("custom_type", customType)
                    cv.put("sender_user_id", sender?.userId ?: "")
                    cv.put(
                        "message_type",
                        when (this) {
                            is UserMessage -> MessageTypeFilter.USER.value
                            is FileMessage -> MessageTypeFilter.FILE.value
                            is AdminMessage -> MessageTypeFilter.ADMIN.value
                            else -> ""
                        }
                    )
                    cv.put("parent_message_id", parentMessageId)
                    cv.put("is_reply_to_channel", isReplyToChannel)
                    if (this is UserMessage) {
                        cv.put("poll_id", poll?.id ?: 0L)
                    } else {
                        cv.put("poll_id", 0)
                    }
                    cv.put("serialized_data", serialize())
                    cv.put("auto_resend_registered", isAutoResendRegistered)
                }
            }
        }
        return cv
    }
}
