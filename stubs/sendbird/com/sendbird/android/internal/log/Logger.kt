// Stand-in for the Sendbird Chat SDK's logger (see stubs/sendbird/com/sendbird/android/SendbirdChat.kt): Android's log.
package com.sendbird.android.internal.log

import android.util.Log

enum class PredefinedTag(val tag: String) { DB("Sendbird-DB") }

object Logger {
    private const val TAG = "Sendbird"

    fun dev(message: String) {
        Log.d(TAG, message)
    }

    fun devt(tag: PredefinedTag, message: String) {
        Log.d(tag.tag, message)
    }

    fun w(message: String) {
        Log.w(TAG, message)
    }
}
