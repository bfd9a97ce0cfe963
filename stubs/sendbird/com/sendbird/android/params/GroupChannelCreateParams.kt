// Stand-in for the Sendbird Chat SDK's channel parameters (see stubs/sendbird/com/sendbird/android/SendbirdChat.kt).
package com.sendbird.android.params

class GroupChannelCreateParams {
    var operatorUserIds: List<String>? = null
    var userIds: List<String>? = null
    var isDistinct: Boolean = false
}
