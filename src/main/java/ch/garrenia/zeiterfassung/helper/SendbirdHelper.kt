/*
 * Wraps the Sendbird chat SDK and its UI kit in one singleton that bridges their callbacks to
 * coroutines with suspendCancellableCoroutine. initializeSendbird must run first, because it
 * stores the app id that the push-token and logout methods check, and it installs the session
 * handler once init succeeds. loginUser stores the user id and access token that the UI kit
 * adapter reads back, connects, and then registers the Firebase messaging token. logoutUser
 * unregisters that token and clears the credentials. Incoming push data becomes two notifications,
 * one per message and one per channel, and both open the splash screen with the channel URL.
 */
package ch.garrenia.zeiterfassung.helper

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat.WearableExtender
import androidx.core.graphics.drawable.IconCompat
import ch.garrenia.zeiterfassung.R
import ch.garrenia.zeiterfassung.activities.splashScreen.SplashScreenActivity
import ch.garrenia.zeiterfassung.data.chat.SendbirdPushData
import com.google.firebase.messaging.FirebaseMessaging
import com.sendbird.android.SendbirdChat
import com.sendbird.android.channel.GroupChannel
import com.sendbird.android.exception.SendbirdException
import com.sendbird.android.handler.ConnectHandler
import com.sendbird.android.handler.InitResultHandler
import com.sendbird.android.handler.SessionHandler
import com.sendbird.android.handler.SessionTokenRequester
import com.sendbird.android.params.GroupChannelCreateParams
import com.sendbird.android.user.User
import com.sendbird.uikit.SendbirdUIKit
import com.sendbird.uikit.activities.ChannelActivity
import com.sendbird.uikit.activities.ChannelListActivity
import com.sendbird.uikit.adapter.SendbirdUIKitAdapter
import com.sendbird.uikit.interfaces.UserInfo
import kotlinx.coroutines.suspendCancellableCoroutine
import timber.log.Timber
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

object SendbirdHelper {
    /**
     * Suspends until the UI kit reports whether init succeeded or failed. The app id is stored
     * before init so the adapter's getAppId can return it. On failure, the SendbirdException is
     * thrown to the caller.
     */
    suspend fun initializeSendbird(context: Context, appId: String) = suspendCancellableCoroutine<Unit> {
        this.appId = appId
        // The adapter reads the stored credentials whenever UIKit connects
        SendbirdUIKit.init(object : SendbirdUIKitAdapter {
            override fun getAppId(): String = SendbirdHelper.appId

            override fun getAccessToken(): String? = SendbirdHelper.accessToken

            override fun getUserInfo(): UserInfo = object : UserInfo {
                override fun getUserId(): String = SendbirdHelper.userId

                // Nickname and profile URL are always null, so this adapter supplies neither to
                // the UI kit.
                override fun getNickname(): String? = null

                override fun getProfileUrl(): String? = null
            }

            override fun getInitResultHandler(): InitResultHandler = object : InitResultHandler {
                override fun onMigrationStarted() {}

                override fun onInitFailed(e: SendbirdException) {
                    it.resumeWithException(e)
                }

                override fun onInitSucceed() {
                    // The session handler is installed only after a successful init. It reads
                    // delegateSessionHandler on each callback, so a delegate can be assigned
                    // before or after this point.
                    SendbirdChat.setSessionHandler(sessionHandler)
                    it.resume(Unit)
                }
            }
        }, context.applicationContext)
    }

    /**
     * Credentials are stored before connecting because the UI kit reads them through the adapter
     * during connect. The call resumes normally when there is no error, and also when there is an
     * error but a user is still returned. Only an error with a null user is thrown. Both success
     * paths start push-token registration and do not wait for it to finish.
     */
    suspend fun loginUser(userId: String, accessToken: String) {
        this.userId = userId
        this.accessToken = accessToken
        return suspendCancellableCoroutine {
            SendbirdUIKit.connect(object : ConnectHandler {
                override fun onConnected(user: User?, e: SendbirdException?) {
                    if (e != null) {
                        Timber.e(e)

                        if (user != null) {
                            Timber.d("not connected. userId: ${user.userId}, nickname: ${user.nickname}, profileUrl: ${user.profileUrl}")
                            registerPushToken()
                            it.resume(Unit)
                        } else {
                            Timber.d("connected. null user.")
                            it.resumeWithException(e)
                        }
                    } else {
                        Timber.d("connected. userId: ${user?.userId}, nickname: ${user?.nickname}, profileUrl: ${user?.profileUrl}")
                        registerPushToken()
                        it.resume(Unit)
                    }
                }
            })
        }
    }

    /**
     * Returns at once if initializeSendbird never stored an app id. A failure to unregister the
     * push token is only logged and does not stop the disconnect. The stored user id and access
     * token are cleared only inside the disconnect callback.
     */
    suspend fun logoutUser() {
        if (appId.isEmpty()) {
            return
        }

        runCatching {
            unregisterPushToken()
        }.onFailure {
            Timber.w(it, "push tokens not unregistered")
        }

        suspendCancellableCoroutine<Unit> {
            SendbirdUIKit.disconnect {
                Timber.d("disconnected")
                userId = ""
                accessToken = ""
                it.resume(Unit)
            }
        }
    }

    /**
     * Shows nothing when data is null or the chat channel notification setting is off. Otherwise
     * it posts two notifications. One uses the message id converted with toInt() as its id, so
     * each message gets its own entry. The other uses the hash of the channel URL as its id, so a
     * newer message in the same channel replaces it.
     */
    fun sendNotification(context: Context, formattedMessage: String?, data: SendbirdPushData?) {
        val messageData = data ?: return
        if (!NotificationHelper.notificationChannelEnabled(context, "chat_group", "chat_channel")) return

        NotificationHelper.showNotification(context, notificationId = messageData.messageId.toInt(), channelId = "chat_channel") {
            setTitle(messageData.sender.nickname)
            setContentText(formattedMessage)
            setExtender(WearableExtender().setBridgeTag(NotificationHelper.PHONE_BRIDGE_TAG))
            setGroupSummary(true)
            // Per-message notifications are grouped by the string form of the channel URL's hash,
            // so all messages of one channel share one group.
            setGroup(messageData.channelUrl.hashCode().toString())
            setContentIntent(createNotificationPendingIntent(context, messageData.channel.channelUrl, messageData.messageId.toInt()))
            // The sender's profile URL is used as a content-URI icon when present. If IconCompat
            // rejects it with IllegalArgumentException, or there is no URL, the bundled chat icon
            // is used instead.
            setSmallIcon(messageData.sender.profileUrl?.let {
                try {
                    IconCompat.createWithContentUri(it)
                } catch (e: IllegalArgumentException) {
                    IconCompat.createWithResource(context, R.drawable.ic_baseline_chat_24)
                }
            } ?: IconCompat.createWithResource(context, R.drawable.ic_baseline_chat_24))
        }

        NotificationHelper.showNotification(context, notificationId = messageData.channel.channelUrl.hashCode(), channelId = "chat_channel") {
            // Emojis and invisible characters are stripped from the channel name before it is used
            // as the title.
            setTitle(messageData.channel.name.removeEmojis().removeInvisibleCharacters())
            setContentText("${messageData.sender.nickname}: $formattedMessage")
            setExtender(WearableExtender().setBridgeTag(NotificationHelper.PHONE_BRIDGE_TAG))
            // The request code equals this notification's id, so each channel gets its own
            // PendingIntent, separate from the per-message ones.
            setContentIntent(createNotificationPendingIntent(context, messageData.channel.channelUrl, messageData.channel.channelUrl.hashCode()))
            setSmallIcon(messageData.sender.profileUrl?.let {
                try {
                    IconCompat.createWithContentUri(it)
                } catch (e: IllegalArgumentException) {
                    IconCompat.createWithResource(context, R.drawable.ic_baseline_chat_24)
                }
            } ?: IconCompat.createWithResource(context, R.drawable.ic_baseline_chat_24))
        }
    }

    /**
     * Registration is skipped when no app id was stored or the token is empty. The result is only
     * logged.
     */
    fun registerPushToken(token: String) {
        if (appId.isEmpty()) {
            return
        }

        if (token.isEmpty()) {
            return
        }

        SendbirdChat.registerPushToken(token) { status, e ->
            Timber.d(e, "registerPushToken result: status = $status")
        }
    }

    /**
     * The current user becomes the operator and the target user the member. isDistinct is set, so
     * the SDK may return an existing channel with the same members instead of a new one. A
     * ChannelActivity intent for the resulting URL is passed to onSuccess.
     */
    fun getChatIntentWithUser(context: Context, currentUserId: String, targetUserId: String, onSuccess: (Intent) -> Unit, onError: (SendbirdException?) -> Unit) {
        getOrCreateChatWithUsers(listOf(currentUserId), listOf(targetUserId), true, { channelUrl ->
            onSuccess(getChannelActivityIntent(context, channelUrl))
        }, onError)
    }

    fun getChannelListActivityIntent(context: Context): Intent {
        return ChannelListActivity.newIntent(context)
    }

    fun getChannelActivityIntent(context: Context, channelUrl: String): Intent {
        return ChannelActivity.newIntent(context, channelUrl)
    }

    /**
     * Forwards every session event to delegateSessionHandler when one is set. Session errors are
     * logged even when no delegate is set.
     */
    private val sessionHandler = object : SessionHandler() {
        override fun onSessionTokenRequired(sessionTokenRequester: SessionTokenRequester) {
            delegateSessionHandler?.onSessionTokenRequired(sessionTokenRequester)
        }

        override fun onSessionClosed() {
            delegateSessionHandler?.onSessionClosed()
        }

        override fun onSessionRefreshed() {
            delegateSessionHandler?.onSessionRefreshed()
        }

        override fun onSessionError(exception: SendbirdException) {
            Timber.e(exception)
            delegateSessionHandler?.onSessionError(exception)
        }
    }

    /**
     * Fetches the current Firebase messaging token asynchronously and passes it to the public
     * overload. If the fetch fails, it is logged and nothing is registered.
     */
    private fun registerPushToken() {
        if (appId.isEmpty()) {
            return
        }

        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Timber.w(task.exception, "failed to retrieve FirebaseMessaging token")
                return@addOnCompleteListener
            }
            val token = task.result
            registerPushToken(token)
        }
    }

    /**
     * Suspends until Firebase returns the token and Sendbird has unregistered it. A failed token
     * fetch still resumes normally, so logout continues. An unregister error is thrown, and
     * logoutUser catches it.
     */
    private suspend fun unregisterPushToken() {
        if (appId.isEmpty()) {
            return
        }

        suspendCancellableCoroutine<Unit> {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    it.resume(Unit)
                    return@addOnCompleteListener
                }
                SendbirdChat.unregisterPushToken(task.result) { e ->
                    if (e != null) {
                        it.resumeWithException(e)
                    } else {
                        it.resume(Unit)
                    }
                }
            }
        }
    }

    /**
     * Builds the tap action, which starts the splash screen in a fresh task with the notification
     * type and channel URL as extras. The request code keeps PendingIntents for different ids
     * apart. FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
     * code. FLAG_IMMUTABLE is added on API 23 and above.
     */
    internal fun createNotificationPendingIntent(context: Context, channelUrl: String, notificationId: Int): PendingIntent {
        val notificationIntent = Intent(context, SplashScreenActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("type", NotificationHelper.NotificationType.CHAT)
            putExtra("chat_channel_url", channelUrl)
        }

        return PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)
    }
    /**
     * Callers assign this to receive the session events forwarded by sessionHandler, including
     * session token requests.
     */
    var delegateSessionHandler: SessionHandler? = null
    /**
     * Empty until initializeSendbird runs. While it is empty, the push-token methods and
     * logoutUser return early.
     */
    private var appId = ""
    /**
     * Set by loginUser, cleared on logout, and read by the UI kit adapter.
     */
    private var userId = ""
    private var accessToken = ""

    /**
     * After logging, failures pass the exception, which may be null, to onError.
     */
    private fun getOrCreateChatWithUsers(operatorIds: List<String>, userIds: List<String>, isDistinct: Boolean, onSuccess: (channelUrl: String) -> Unit, onError: (SendbirdException?) -> Unit) {
        val params = GroupChannelCreateParams()
        params.operatorUserIds = operatorIds
        params.userIds = userIds
        params.isDistinct = isDistinct

        GroupChannel.createChannel(params) { channel, e ->
            if (channel != null) {
                onSuccess(channel.url)
            } else {
                Timber.e(e, "channel couldn't be created. errorCode: ${e?.code}")
                onError(e)
            }
        }
    }
}
