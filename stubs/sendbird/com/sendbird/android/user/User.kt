// Stand-in for the Sendbird Chat SDK's user (see stubs/sendbird/com/sendbird/android/SendbirdChat.kt).
package com.sendbird.android.user

open class User(val userId: String, val nickname: String, val profileUrl: String)
