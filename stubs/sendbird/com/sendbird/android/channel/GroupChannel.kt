// Stand-in for the Sendbird Chat SDK's group channel (see stubs/sendbird/com/sendbird/android/SendbirdChat.kt):
// channels are kept in this process; a distinct channel is reused for the same members.
package com.sendbird.android.channel

import com.sendbird.android.SendbirdChat
import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.handler.GroupChannelCallbackHandler
import com.sendbird.android.params.GroupChannelCreateParams

class GroupChannel private constructor(val url: String, val memberIds: Set<String>, val operatorIds: List<String>, val isDistinct: Boolean) : BaseChannel() {
    companion object {
        private val channels = mutableListOf<GroupChannel>()

        @JvmStatic
        fun createChannel(params: GroupChannelCreateParams, handler: GroupChannelCallbackHandler) {
            if (SendbirdChat.applicationId == null) {
                handler.onResult(null, SendbirdException("SendbirdChat is not initialized.", 800100))
                return
            }
            val operators = params.operatorUserIds.orEmpty()
            val members = (operators + params.userIds.orEmpty()).toSet()
            val channel = synchronized(channels) {
                // Reused or made here with a counter-based url; the SDK creates the channel on
                // Sendbird's server, which assigns its url.
                channels.firstOrNull { params.isDistinct && it.isDistinct && it.memberIds == members }
                    ?: GroupChannel("sendbird_group_channel_${channels.size + 1}", members, operators, params.isDistinct)
                        .also { channels += it }
            }
            handler.onResult(channel, null)
        }
    }
}
