// Stand-in for the Sendbird Chat SDK's synced message range of a channel (see stubs/sendbird/com/sendbird/android/SendbirdChat.kt).
package com.sendbird.android.internal.message

class MessageChunk(val oldestTs: Long, val latestTs: Long, val prevSyncDone: Boolean)
