/*
 * Checks what SplashScreenActivity does before it hands over. With a stored session it saves the
 * server's client config, badges and chat session, and passes the intent's extras on to
 * MainActivity. Without a session it loads no badges and leaves chat logged out. A revoked token
 * clears the session, a too-low version opens the store, and an unreachable server still leads to
 * MainActivity. Each test starts the server from data and drives the splash screen through
 * runSplash.
 */
package ch.garrenia.zeiterfassung

import android.content.Intent
import ch.garrenia.zeiterfassung.activities.main.MainActivity
import ch.garrenia.zeiterfassung.activities.splashScreen.SplashScreenActivity
import ch.garrenia.zeiterfassung.data.Badges
import ch.garrenia.zeiterfassung.helper.NotificationHelper
import com.sendbird.uikit.SendbirdUIKit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * The data has one user, token-1, with chat ids and a news badge of 3. The client config turns
     * news off and jobs on and leaves every other module unlisted.
     */
    private val data = """
        {"clientConfig": {"modules": {"news": false, "jobs": true}, "sendbirdAppId": "chat-app"},
         "appVersion": {"minimumVersionCode": 1},
         "users": [${userJson(1, "token-1", extra = ""","sendbirdUserId": "chat-1", "sendbirdSessionToken": "chat-token", "badges": {"news": 3}""")}]}
    """

    /**
     * Builds and sets up the splash screen, waits for the activity it starts, and asserts that the
     * splash screen finishes itself.
     */
    private fun runSplash(intent: Intent): Intent {
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java, intent).setup().get()
        val next = waitFor { shadowOf(splash).nextStartedActivity }
        assertTrue(splash.isFinishing)
        return next
    }

    @Test
    fun startWithSessionSetsUpAndForwardsItsIntentToMainActivity() {
        startServer(data).use {
            storeSession(it, "token-1")
            // These extras have the shape of a tapped news notification about item 7; the test
            // checks that the id reaches MainActivity.
            val intent = Intent(app, SplashScreenActivity::class.java)
                .putExtra("type", NotificationHelper.NotificationType.NEWS).putExtra("id", 7L)

            val next = runSplash(intent)

            assertEquals(MainActivity::class.java.name, next.component!!.className)
            assertEquals(7L, next.getLongExtra("id", -1))
            val repository = app.repositoryManager
            assertFalse(repository.loadModulesLocal()!!.news)
            assertTrue(repository.loadModulesLocal()!!.jobs)
            // documents is missing from the server's modules, so its default must survive the
            // merge with the fetched config.
            assertTrue("default kept", repository.loadModulesLocal()!!.documents)
            assertEquals("chat-app", repository.loadSendbirdAppIdLocal())
            assertEquals(Badges(news = 3), repository.loadBadgesLocal())
            assertEquals("chat-token", repository.loadSendbirdSessionTokenLocal())
            // The chat session is set up for the user id from the server data, not only stored.
            assertEquals("chat-1", SendbirdUIKit.currentUser?.userId)
        }
    }

    @Test
    fun startWithoutSessionLogsOutOfChatAndLoadsNoBadges() {
        startServer(data).use {
            val next = runSplash(Intent(app, SplashScreenActivity::class.java))

            assertEquals(MainActivity::class.java.name, next.component!!.className)
            assertNull(app.repositoryManager.loadBadgesLocal())
            assertNull(SendbirdUIKit.currentUser)
            assertFalse(app.repositoryManager.checkIsLoggedInLocal())
        }
    }

    @Test
    fun revokedTokenEndsTheStoredSession() {
        startServer(data).use {
            storeSession(it, "token-1")
            // With token-1 listed as revoked, the splash screen must drop both the local token and
            // the stored user.
            it.list("revokedTokens") += mutableMapOf<String, Any?>("token" to "token-1")

            runSplash(Intent(app, SplashScreenActivity::class.java))

            assertFalse(app.repositoryManager.checkIsLoggedInLocal())
            assertNull(app.repositoryManager.loadUserLocal())
        }
    }

    @Test
    fun requiredUpdateOpensTheStoreAndFinishes() {
        // Raising the minimum one above VERSION_CODE makes the installed build too old.
        startServer(data.replace("\"minimumVersionCode\": 1", "\"minimumVersionCode\": ${BuildConfig.VERSION_CODE + 1}")).use {
            val next = runSplash(Intent(app, SplashScreenActivity::class.java))

            assertEquals(Intent.ACTION_VIEW, next.action)
            assertEquals("market://details?id=ch.garrenia.zeiterfassung", next.dataString)
        }
    }

    @Test
    fun unreachableServerStillOpensMainActivity() {
        // The server is closed before the splash screen runs, so the stored base URL gets no
        // answer.
        val server = startServer(data)
        server.close()

        val next = runSplash(Intent(app, SplashScreenActivity::class.java))

        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // No client config was ever fetched, so modules stay null even though the app moves on to
        // MainActivity.
        assertNull(app.repositoryManager.loadModulesLocal())
    }
}
