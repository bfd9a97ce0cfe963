// Stand-in for the Sendbird Chat SDK's channel base (see stubs/sendbird/com/sendbird/android/SendbirdChat.kt):
// the members the poll cache's DAO names for a group channel. Channels live in this process and are
// never written to the cache, so none is serialized or rebuilt.
package com.sendbird.android.channel

import com.sendbird.android.internal.message.MessageChunk
import com.sendbird.android.message.BaseMessage

enum class MemberState(val value: String) { JOINED("joined") }

enum class MessageTypeFilter(val value: String) { USER("user"), FILE("file"), ADMIN("admin") }

abstract class BaseChannel {
    val createdAt: Long = System.currentTimeMillis()
    /**
     * These are fixed for every channel in this stub, while the SDK's channels take them from the
     * server.
     */
    val name: String = ""
    val customType: String? = null
    val isFrozen = false
    val isSuper = false
    val isBroadcast = false
    val isExclusive = false
    val isPublic = false
    val memberCount = 0
    val myMemberState = MemberState.JOINED
    val lastMessage: BaseMessage? = null
    var messageChunk: MessageChunk? = null
        private set

    fun updateMessageChunk(chunk: MessageChunk) {
        messageChunk = chunk
    }

    /**
     * Empty bytes here; the SDK serializes the channel's data.
     */
    fun serialize(): ByteArray = ByteArray(0)

    companion object {
        fun buildFromSerializedData(data: ByteArray?): BaseChannel? = null
    }
}
