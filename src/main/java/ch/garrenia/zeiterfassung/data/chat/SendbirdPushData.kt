/*
 * Models a chat push payload: the message id, the channel URL, and the nested sender and channel
 * objects.
 */
package ch.garrenia.zeiterfassung.data.chat

/**
 * The "sendbird" payload of a chat push message.
 */
data class SendbirdPushData(
    val messageId: Long,
    val channelUrl: String,
    val sender: Sender,
    val channel: Channel
) {
    /**
     * nickname and profileUrl may be missing in the payload, so they are nullable.
     */
    data class Sender(val id: String, val nickname: String?, val profileUrl: String?)

    data class Channel(val channelUrl: String, val name: String)
}
