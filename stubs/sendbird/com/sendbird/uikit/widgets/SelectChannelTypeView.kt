// Stand-in for the Sendbird UIKit channel type picker (see stubs/sendbird/com/sendbird/uikit/SendbirdUIKit.kt):
// one row per channel type; super group and broadcast rows only when they can be created.
package com.sendbird.uikit.widgets

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.sendbird.uikit.consts.CreatableChannelType

class SelectChannelTypeView(context: Context) : LinearLayout(context) {
    private var listener: ((View, Int, CreatableChannelType) -> Unit)? = null
    private val rows = CreatableChannelType.values().associateWith { type ->
        TextView(context).apply {
            // Rows show the bare enum name, unlike the real picker's labelled items with icons.
            text = type.name
            setPadding(48, 32, 48, 32)
            setOnClickListener { listener?.invoke(it, type.ordinal, type) }
        }
    }

    init {
        orientation = VERTICAL
        rows.values.forEach { addView(it) }
    }

    fun canCreateSuperGroupChannel(canCreate: Boolean) {
        rows.getValue(CreatableChannelType.Super).visibility = if (canCreate) VISIBLE else GONE
    }

    fun canCreateBroadcastGroupChannel(canCreate: Boolean) {
        rows.getValue(CreatableChannelType.Broadcast).visibility = if (canCreate) VISIBLE else GONE
    }

    fun setOnItemClickListener(listener: (view: View, position: Int, channelType: CreatableChannelType) -> Unit) {
        this.listener = listener
    }
}
