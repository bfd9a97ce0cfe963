// Stand-in for the Sendbird UIKit chat screens (see stubs/sendbird/com/sendbird/uikit/SendbirdUIKit.kt):
// plain activities that show which channel or list they stand for.
package com.sendbird.uikit.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

class ChannelActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Shows only the channel URL as text, unlike Sendbird UIKit, whose ChannelActivity shows
        // that channel's chat.
        setContentView(TextView(this).apply { text = intent.getStringExtra(KEY_CHANNEL_URL) })
    }

    companion object {
        const val KEY_CHANNEL_URL = "KEY_CHANNEL_URL"

        @JvmStatic
        fun newIntent(context: Context, channelUrl: String): Intent =
            Intent(context, ChannelActivity::class.java).putExtra(KEY_CHANNEL_URL, channelUrl)
    }
}

class ChannelListActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Shows fixed text, unlike Sendbird UIKit's ChannelListActivity, which lists the user's
        // channels.
        setContentView(TextView(this).apply { text = "channels" })
    }

    companion object {
        @JvmStatic
        fun newIntent(context: Context): Intent = Intent(context, ChannelListActivity::class.java)
    }
}
