// Stand-in for the Sendbird UIKit (com.sendbird.uikit; not served by any registry here): only the
// members this app calls. Init and connect succeed in this process and call back at once.
package com.sendbird.uikit

import android.content.Context
import com.sendbird.android.SendbirdChat
import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.handler.ConnectHandler
import com.sendbird.android.handler.DisconnectHandler
import com.sendbird.android.user.User
import com.sendbird.uikit.adapter.SendbirdUIKitAdapter

object SendbirdUIKit {
    private var adapter: SendbirdUIKitAdapter? = null
    val currentUser: User? get() = SendbirdChat.currentUser

    @JvmStatic
    fun init(adapter: SendbirdUIKitAdapter, context: Context) {
        this.adapter = adapter
        SendbirdChat.applicationId = adapter.getAppId()
        // The context is ignored and only onInitSucceed is ever called; the real UIKit initializes
        // SendbirdChat and can report onInitFailed instead.
        adapter.getInitResultHandler().onInitSucceed()
    }

    /** Connects the adapter's user; an empty user id or access token is refused. */
    @JvmStatic
    fun connect(handler: ConnectHandler) {
        val userInfo = adapter?.getUserInfo()
        if (userInfo == null || userInfo.getUserId().isEmpty() || adapter?.getAccessToken().isNullOrEmpty()) {
            handler.onConnected(null, SendbirdException("Connection refused: no user or access token.", 400302))
            return
        }
        SendbirdChat.currentUser = User(userInfo.getUserId(), userInfo.getNickname().orEmpty(), userInfo.getProfileUrl().orEmpty())
        handler.onConnected(currentUser, null)
    }

    @JvmStatic
    fun disconnect(handler: DisconnectHandler) {
        SendbirdChat.currentUser = null
        handler.onDisconnected()
    }
}
