/*
 * Checks the app's chat helper under Robolectric. A push for one message posts one notification
 * for the message and one for its channel. Tapping the channel notification goes through the
 * splash screen to the main activity's chat list and then to the channel screen. A chat
 * notification channel that is off suppresses posting. Asking twice for a chat with the same user
 * gives back one distinct channel. The first test needs a running test server with the chat module
 * on and a stored session before the helper is called.
 */
package ch.garrenia.zeiterfassung.helper

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import ch.garrenia.zeiterfassung.R
import ch.garrenia.zeiterfassung.activities.main.MainActivity
import ch.garrenia.zeiterfassung.activities.splashScreen.SplashScreenActivity
import ch.garrenia.zeiterfassung.app
import ch.garrenia.zeiterfassung.data.chat.SendbirdPushData
import ch.garrenia.zeiterfassung.startServer
import ch.garrenia.zeiterfassung.storeSession
import ch.garrenia.zeiterfassung.userJson
import ch.garrenia.zeiterfassung.waitFor
import com.sendbird.uikit.activities.ChannelActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SendbirdHelperTest {
    /**
     * Message id 5 becomes the message notification's id. The channel name has escaped characters
     * after "Team", and the channel notification's title is expected to leave them out.
     */
    private val push = SendbirdPushData(
        messageId = 5, channelUrl = "channel-1",
        sender = SendbirdPushData.Sender("chat-2", "Anna", null),
        channel = SendbirdPushData.Channel("channel-1", "Team\u200B\uD83C\uDF89")
    )

    /**
     * This is a getter, so each read takes the shadow of the application's NotificationManager and
     * sees everything posted up to then.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Null when the notification's extras hold no text under key.
     */
    private fun Notification.text(key: String) = extras.getCharSequence(key)?.toString()

    @Test
    fun notificationsOfMessageAndChannelOpenTheChannelThroughTheSplashScreen() {
        // use closes the server when the block ends, even when an assertion fails. The user's
        // extra JSON gives them a Sendbird user id and session token.
        startServer("""
            {"clientConfig": {"modules": {"chat": true}, "sendbirdAppId": "chat-app"},
             "users": [${userJson(1, "token-1", extra = ""","sendbirdUserId": "chat-1", "sendbirdSessionToken": "chat-token"""")}]}
        """).use { server ->
            storeSession(server, "token-1")
            // The checks below read the posted notifications right after this call, so the test
            // relies on the helper posting before it returns.
            SendbirdHelper.sendNotification(app, "Hello", push)

            val message = notifications.getNotification(5)
            // The channel notification's id is String.hashCode() of the channel URL, so it is the
            // same for every message of that channel.
            val channel = notifications.getNotification("channel-1".hashCode())
            assertEquals(2, notifications.allNotifications.size)
            assertEquals("Anna", message.text(Notification.EXTRA_TITLE))
            assertEquals("Hello", message.text(Notification.EXTRA_TEXT))
            assertEquals("Team", channel.text(Notification.EXTRA_TITLE))
            assertEquals("Anna: Hello", channel.text(Notification.EXTRA_TEXT))
            // Only the message notification's intent is checked for its extra. The channel
            // notification is instead followed through the activities below.
            assertEquals("channel-1", shadowOf(message.contentIntent).savedIntent.getStringExtra("chat_channel_url"))

            val splashIntent = shadowOf(channel.contentIntent).savedIntent
            assertEquals(SplashScreenActivity::class.java.name, splashIntent.component!!.className)
            // setup() runs the splash screen through create, start and resume. The activity it
            // then starts, read through waitFor, is what MainActivity is built from.
            val splash = Robolectric.buildActivity(SplashScreenActivity::class.java, splashIntent).setup().get()
            val main = Robolectric.buildActivity(MainActivity::class.java, waitFor { shadowOf(splash).nextStartedActivity }).setup().get()
            // MainActivity is expected to land on the chat channel list and from there start
            // ChannelActivity for the URL from the push.
            assertEquals(R.id.main_chat_channel_list_fragment, main.navController.currentDestination?.id)
            val channelIntent = shadowOf(main).nextStartedActivity
            assertEquals(ChannelActivity::class.java.name, channelIntent.component!!.className)
            assertEquals("channel-1", channelIntent.getStringExtra(ChannelActivity.KEY_CHANNEL_URL))
        }
    }

    @Test
    fun nothingIsPostedWhileTheChatChannelIsOff() {
        // The "chat_channel" notification channel is created beforehand at importance none, as if
        // the user had turned it off. An empty list afterwards shows the helper honours that
        // importance instead of posting anyway.
        NotificationManagerCompat.from(app).createNotificationChannel(
            NotificationChannelCompat.Builder("chat_channel", NotificationManagerCompat.IMPORTANCE_NONE).setName("Chat").build()
        )
        SendbirdHelper.sendNotification(app, "Hello", push)

        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun chatWithUserCreatesOneDistinctChannelAndHandsBackItsIntent() {
        // runBlocking waits for the suspending initialisation to finish before any channel is
        // requested.
        runBlocking { SendbirdHelper.initializeSendbird(app, "chat-app") }
        val intents = List(2) {
            var intent: Intent? = null
            // intent!! needs the success callback to have run before getChatIntentWithUser
            // returns. The failure callback throws, so any reported error fails the test.
            SendbirdHelper.getChatIntentWithUser(app, "chat-1", "chat-2", { intent = it }, { throw AssertionError(it) })
            intent!!
        }

        assertEquals(ChannelActivity::class.java.name, intents[0].component!!.className)
        assertNotNull(intents[0].getStringExtra(ChannelActivity.KEY_CHANNEL_URL))
        // Equal URLs show the second request reused the first channel: a distinct channel with the
        // same member set is found again rather than created anew.
        assertEquals(intents[0].getStringExtra(ChannelActivity.KEY_CHANNEL_URL), intents[1].getStringExtra(ChannelActivity.KEY_CHANNEL_URL))
    }
}
