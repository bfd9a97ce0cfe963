// Stand-in for the Sendbird UIKit header component (see stubs/sendbird/com/sendbird/uikit/SendbirdUIKit.kt).
package com.sendbird.uikit.modules.components

import android.content.Context
import android.view.View
import com.sendbird.uikit.widgets.HeaderView

class HeaderComponent(private val title: String) {
    /** The header built by onCreateView, null before. */
    var rootView: View? = null
        private set
    private var onRightButtonClickListener: View.OnClickListener? = null

    fun onCreateView(context: Context): View = HeaderView(context).also { header ->
        header.titleTextView.text = title
        header.rightButton.setOnClickListener { onRightButtonClickListener?.onClick(it) }
        rootView = header
    }

    fun setOnRightButtonClickListener(listener: View.OnClickListener?) {
        onRightButtonClickListener = listener
    }
}
