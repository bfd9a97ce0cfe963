// Stand-in for the Sendbird UIKit create-channel screen (see stubs/sendbird/com/sendbird/uikit/SendbirdUIKit.kt):
// a plain activity that shows the channel type it was opened for.
package com.sendbird.uikit.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.sendbird.uikit.consts.CreatableChannelType

class CreateChannelActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = intent.getStringExtra(KEY_SELECTED_CHANNEL_TYPE) })
    }

    companion object {
        const val KEY_SELECTED_CHANNEL_TYPE = "KEY_SELECTED_CHANNEL_TYPE"

        @JvmStatic
        fun newIntent(context: Context, channelType: CreatableChannelType): Intent =
            Intent(context, CreateChannelActivity::class.java).putExtra(KEY_SELECTED_CHANNEL_TYPE, channelType.name)
    }
}
