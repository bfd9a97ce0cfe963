// Stand-in for the Sendbird UIKit channel list module (see stubs/sendbird/com/sendbird/uikit/SendbirdUIKit.kt):
// builds the screen of the channel list: the header (when params use one) above the list.
package com.sendbird.uikit.modules

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import com.sendbird.uikit.modules.components.HeaderComponent

open class ChannelListModule(context: Context, val params: Params = Params()) {
    /** The module's options: its theme (0: the screen's own) and whether it shows a header. */
    class Params(val theme: Int = 0) {
        internal var headerUsed = true

        fun setUseHeader(useHeader: Boolean) {
            headerUsed = useHeader
        }
    }

    val headerComponent = HeaderComponent("Channels")

    /**
     * The inflater, the args and the theme in params go unused; the real module builds its
     * components with them.
     */
    open fun onCreateView(context: Context, inflater: LayoutInflater, args: Bundle?): View {
        val layout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        if (params.headerUsed) layout.addView(headerComponent.onCreateView(context))
        // the list of channels: the in-process chat has no channel query, so it stays empty
        layout.addView(ListView(context), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        return layout
    }
}
