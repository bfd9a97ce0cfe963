// Stand-in for the Sendbird UIKit feature check (see stubs/sendbird/com/sendbird/uikit/SendbirdUIKit.kt): answers
// from the channel types that the chat application allows (SendbirdChat's settings).
package com.sendbird.uikit.utils

import com.sendbird.android.SendbirdChat

object Available {
    @JvmStatic
    fun isSupportSuper(): Boolean = SendbirdChat.superGroupChannelsAllowed

    @JvmStatic
    fun isSupportBroadcast(): Boolean = SendbirdChat.broadcastChannelsAllowed
}
