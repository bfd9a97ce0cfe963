// Stand-in for the Sendbird Chat SDK (com.sendbird.android; not served by any registry here): only
// the members this app calls. There is no chat server: the connection, push registration and
// channels live in this process.
package com.sendbird.android

import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.handler.CompletionHandler
import com.sendbird.android.handler.PushTokenWithStatusHandler
import com.sendbird.android.handler.SessionHandler
import com.sendbird.android.user.User

enum class PushTokenRegistrationStatus { SUCCESS, PENDING, ERROR }

object SendbirdChat {
    internal var applicationId: String? = null
    internal var sessionHandler: SessionHandler? = null
    internal val pushTokens = mutableSetOf<String>()
    /** The connected user (SendbirdUIKit.connect sets it), null while disconnected. */
    internal var currentUser: User? = null
    /**
     * The chat application's settings on the chat server: whether its users may create super group
     * and broadcast channels (neither by default). A test or a run sets them.
     */
    var superGroupChannelsAllowed = false
    var broadcastChannelsAllowed = false

    @JvmStatic
    fun getCurrentUser(): User? = currentUser

    @JvmStatic
    fun getApplicationId(): String? = applicationId

    @JvmStatic
    fun setSessionHandler(handler: SessionHandler) {
        sessionHandler = handler
    }

    @JvmStatic
    fun registerPushToken(token: String, handler: PushTokenWithStatusHandler?) {
        if (applicationId == null) {
            handler?.onRegistered(PushTokenRegistrationStatus.ERROR, SendbirdException("SendbirdChat is not initialized.", 800100))
            return
        }
        // The token is only kept in this set in the stub; the SDK sends it to Sendbird's server
        // for push delivery.
        pushTokens += token
        handler?.onRegistered(PushTokenRegistrationStatus.SUCCESS, null)
    }

    @JvmStatic
    fun unregisterPushToken(token: String, handler: CompletionHandler?) {
        // Removes the token from the local set and reports success at once; the SDK asks
        // Sendbird's server to unregister it.
        pushTokens -= token
        handler?.onResult(null)
    }
}
