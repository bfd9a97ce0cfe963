// Stand-in for the Sendbird Chat SDK's handlers (see stubs/sendbird/com/sendbird/android/SendbirdChat.kt).
package com.sendbird.android.handler

import com.sendbird.android.PushTokenRegistrationStatus
import com.sendbird.android.channel.GroupChannel
import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.user.User

fun interface ConnectHandler {
    fun onConnected(user: User?, e: SendbirdException?)
}

fun interface DisconnectHandler {
    fun onDisconnected()
}

fun interface CompletionHandler {
    fun onResult(e: SendbirdException?)
}

fun interface PushTokenWithStatusHandler {
    fun onRegistered(status: PushTokenRegistrationStatus, e: SendbirdException?)
}

fun interface GroupChannelCallbackHandler {
    fun onResult(channel: GroupChannel?, e: SendbirdException?)
}

interface InitResultHandler {
    fun onMigrationStarted()
    fun onInitFailed(e: SendbirdException)
    fun onInitSucceed()
}

interface SessionTokenRequester {
    fun onSuccess(accessToken: String?)
    fun onFail()
}

abstract class SessionHandler {
    abstract fun onSessionTokenRequired(sessionTokenRequester: SessionTokenRequester)
    abstract fun onSessionClosed()
    abstract fun onSessionRefreshed()
    abstract fun onSessionError(sendbirdException: SendbirdException)
}
