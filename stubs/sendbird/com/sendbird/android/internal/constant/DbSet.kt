// Stand-in for the Sendbird Chat SDK's database constants (see stubs/sendbird/com/sendbird/android/SendbirdChat.kt).
package com.sendbird.android.internal.constant

object DbSet {
    /** The columns a cached poll is rebuilt from. */
    val POLL_COLUMNS_SERIALIZE = arrayOf("serialized_data")
}
