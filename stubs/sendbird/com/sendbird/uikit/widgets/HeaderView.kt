// Stand-in for the Sendbird UIKit screen header (see stubs/sendbird/com/sendbird/uikit/SendbirdUIKit.kt): a
// coloured bar with a title and a right button (the "create" icon).
package com.sendbird.uikit.widgets

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Only a title and a right button; the real header also has a left button and a description.
 */
class HeaderView(context: Context) : LinearLayout(context) {
    val titleTextView = TextView(context).apply { setTextColor(Color.WHITE) }
    val rightButton = ImageButton(context).apply {
        setImageResource(android.R.drawable.ic_input_add)
        imageTintList = ColorStateList.valueOf(Color.WHITE)
        background = null
    }

    init {
        gravity = Gravity.CENTER_VERTICAL
        background = ColorDrawable(Color.rgb(0x74, 0x2D, 0xDD))
        addView(titleTextView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(rightButton)
    }
}
