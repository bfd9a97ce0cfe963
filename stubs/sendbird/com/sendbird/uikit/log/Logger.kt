// Stand-in for the Sendbird UIKit logger (see stubs/sendbird/com/sendbird/uikit/SendbirdUIKit.kt): writes to logcat.
package com.sendbird.uikit.log

import android.util.Log

object Logger {
    @JvmStatic
    fun dev(message: String) {
        Log.d("SendbirdUIKit", message)
    }
}
