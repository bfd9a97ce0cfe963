// Stand-in for the Sendbird Chat SDK's messages (see stubs/sendbird/com/sendbird/android/SendbirdChat.kt): the
// members the poll cache's DAO names. No message is written to the cache here, so none is serialized or rebuilt.
package com.sendbird.android.message

import com.sendbird.android.poll.Poll
import com.sendbird.android.user.User

enum class SendingStatus(val value: String) { SUCCEEDED("succeeded") }

abstract class BaseMessage {
    val channelUrl = ""
    val messageId = 0L
    val requestId = ""
    val createdAt = 0L
    val updatedAt = 0L
    val sendingStatus = SendingStatus.SUCCEEDED
    val customType: String? = null
    val sender: User? = null
    val parentMessageId = 0L
    val isReplyToChannel = false
    val isAutoResendRegistered = false

    /**
     * Empty bytes here, and buildFromSerializedData always gives null; the SDK serializes and
     * rebuilds messages.
     */
    fun serialize(): ByteArray = ByteArray(0)

    companion object {
        fun buildFromSerializedData(data: ByteArray?): BaseMessage? = null
    }
}

class UserMessage : BaseMessage() {
    val poll: Poll? = null
}

class FileMessage : BaseMessage()

class AdminMessage : BaseMessage()
