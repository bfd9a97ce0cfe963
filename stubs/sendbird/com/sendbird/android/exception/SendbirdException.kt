// Stand-in for the Sendbird Chat SDK's exception (see stubs/sendbird/com/sendbird/android/SendbirdChat.kt).
package com.sendbird.android.exception

open class SendbirdException(message: String?, val code: Int = 0) : Exception(message)
