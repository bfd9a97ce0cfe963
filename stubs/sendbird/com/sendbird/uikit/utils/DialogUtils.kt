// Stand-in for the Sendbird UIKit dialogs (see stubs/sendbird/com/sendbird/uikit/SendbirdUIKit.kt).
package com.sendbird.uikit.utils

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.Window

object DialogUtils {
    /** Shows contentView in a dialog at the top of the screen. */
    @JvmStatic
    fun showContentTopDialog(context: Context, contentView: View): Dialog = Dialog(context).apply {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(contentView)
        window?.setGravity(Gravity.TOP)
        show()
    }
}
