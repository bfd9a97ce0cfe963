// Stand-in for the Sendbird UIKit feature check (see stubs/sendbird/com/sendbird/uikit/SendbirdUIKit.kt): the
// in-process chat of the stand-ins offers neither super group nor broadcast channels.
package com.sendbird.uikit.utils

object Available {
    @JvmStatic
    fun isSupportSuper(): Boolean = false

    @JvmStatic
    fun isSupportBroadcast(): Boolean = false
}
