/*
 * Checks MainActivity's navigation against server data. It covers which drawer items show for
 * given modules and login state, which destination comes first, and how badges render. It also
 * covers how notification intents open screens, whether the back stack survives recreation, logout
 * and login, deactivated users and telemetry. data builds the server JSON from a module fragment,
 * an active flag and badges. Each test launches the activity and then uses waitUntil, because the
 * drawer changes only after the fetched config arrives.
 */
package ch.garrenia.zeiterfassung.activities.main

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import ch.garrenia.zeiterfassung.R
import ch.garrenia.zeiterfassung.app
import ch.garrenia.zeiterfassung.helper.NotificationHelper
import ch.garrenia.zeiterfassung.launchMainActivity
import ch.garrenia.zeiterfassung.mainActivityController
import ch.garrenia.zeiterfassung.startServer
import ch.garrenia.zeiterfassung.storeSession
import ch.garrenia.zeiterfassung.userJson
import ch.garrenia.zeiterfassung.waitFor
import ch.garrenia.zeiterfassung.waitUntil
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * modules is a ready JSON fragment as built by only(), and badges is passed to the server
     * unchanged as the user's badge object.
     */
    private fun data(modules: String = "", active: Int = 1, badges: String = "{}") = """
        {"clientConfig": {"modules": {$modules}, "sendbirdAppId": "chat-app"},
         "users": [${userJson(1, "token-1", active, ""","sendbirdUserId": "chat-1", "badges": $badges""")}]}
    """

    /**
     * Returns the item ids of the visible drawer entries in menu order, so assertions can compare
     * them with exact lists.
     */
    private fun MainActivity.visibleItems() = binding.mainNavView.menu.let { menu ->
        (0 until menu.size()).map { menu.getItem(it) }.filter { it.isVisible }.map { it.itemId }
    }

    /** The intent of a tapped notification of this type about the item with this id. */
    private fun notification(type: NotificationHelper.NotificationType, id: Long) =
        Intent(app, MainActivity::class.java).putExtra("type", type).putExtra("id", id)

    /** The destinations of the back stack, bottom first. */
    @SuppressLint("RestrictedApi")
    private fun NavController.backStackDestinations() = currentBackStack.value.map { it.destination.id }

    /**
     * A drawer item's badge is its action view; the cast fails if an item has no TextView there.
     */
    private fun MainActivity.badge(itemId: Int) = binding.mainNavView.menu.findItem(itemId).actionView as TextView


    /** Client config modules: these on, the rest off. */
    private fun only(vararg on: String) = on.joinToString { "\"$it\": true" }

    @Test
    fun loggedOutShowsOnlyPublicModulesAndStartsOnNews() {
        startServer(data(only("news", "documents"))).use {
            val activity = launchMainActivity(it, token = null)
            // Logged out, news and the login item are the only two items; documents stays hidden
            // even though the server turns it on.
            waitUntil { activity.visibleItems().size == 2 }

            assertEquals(R.id.main_news_news_list_fragment, activity.navController.currentDestination?.id)
            assertEquals(listOf(R.id.main_nav_graph_news, R.id.main_nav_graph_login), activity.visibleItems())
        }
    }

    @Test
    fun loggedInStartsOnFirstVisibleModuleAndShowsItsDrawerItems() {
        startServer(data(only("documents", "phonebook", "chat"))).use {
            val activity = launchMainActivity(it)
            // Logged in, the three modules and the profile item make four entries.
            waitUntil { activity.visibleItems().size == 4 }

            // news is off, so documents is the first visible module and becomes the start screen.
            assertEquals(R.id.main_documents_document_list_fragment, activity.navController.currentDestination?.id)
            assertEquals(
                listOf(R.id.main_nav_graph_documents, R.id.main_nav_graph_phonebook, R.id.main_nav_graph_chat, R.id.main_nav_graph_profile),
                activity.visibleItems()
            )
        }
    }

    @Test
    fun drawerItemSwitchesModuleTintsItsBadgeAndBackReturnsToNews() {
        startServer(data(only("news", "phonebook"))).use {
            val activity = launchMainActivity(it)
            // news, phonebook and profile make three items.
            waitUntil { activity.visibleItems().size == 3 }
            val phonebook = activity.binding.mainNavView.menu.findItem(R.id.main_nav_graph_phonebook)

            // onNavigationItemSelected returns true when it handles the item.
            assertTrue(activity.onNavigationItemSelected(phonebook))
            waitUntil { activity.navController.currentDestination?.id == R.id.main_phonebook_entries_fragment }
            // The badge of the selected item takes the selected tint, and the other badges keep
            // the default tint.
            assertEquals(ContextCompat.getColor(activity, R.color.drawer_layout_selected_tint_color), activity.badge(R.id.main_nav_graph_phonebook).currentTextColor)
            assertEquals(ContextCompat.getColor(activity, R.color.drawer_layout_default_tint_color), activity.badge(R.id.main_nav_graph_news).currentTextColor)

            // Back from another module returns to news instead of leaving the activity.
            activity.onBackPressedDispatcher.onBackPressed()
            waitUntil { activity.navController.currentDestination?.id == R.id.main_news_news_list_fragment }
        }
    }

    @Test
    fun badgesOfTheServerAreShown() {
        // The jobs count of 120 is shown as 99+, and the tasks count of 0 hides its badge.
        startServer(data(only("news", "jobs"), badges = """{"news": 3, "jobs": 120, "tasks": 0}""")).use {
            val activity = launchMainActivity(it)
            waitUntil { activity.badge(R.id.main_nav_graph_news).text == "3" }

            assertEquals("99+", activity.badge(R.id.main_nav_graph_jobs).text)
            assertEquals(View.GONE, activity.badge(R.id.main_nav_graph_tasks).visibility)
        }
    }

    @Test
    fun newsNotificationOpensNewsWithItsId() {
        startServer(data(only("news"))).use {
            val intent = notification(NotificationHelper.NotificationType.NEWS, 42)
            val activity = launchMainActivity(it, intent = intent)

            // the news list opens the detail at once, so its entry is below the top
            val entry = waitFor { runCatching { activity.navController.getBackStackEntry(R.id.main_news_news_list_fragment) }.getOrNull() }
            // The notification's id reaches the list entry as its newsId argument.
            assertEquals(42L, entry.arguments!!.getLong("newsId"))
        }
    }

    @Test
    fun recreatedActivityKeepsItsScreenInsteadOfOpeningTheNotificationAgain() {
        startServer(data(only("news"))).use {
            val intent = notification(NotificationHelper.NotificationType.NEWS, 42)
            val controller = mainActivityController(it, intent = intent)
            // The notification opens the detail first; back then returns to the list, and the
            // stack recorded at that point must survive recreation.
            waitUntil { controller.get().navController.currentDestination?.id == R.id.main_news_news_detail_fragment }
            controller.get().onBackPressedDispatcher.onBackPressed()
            waitUntil { controller.get().navController.currentDestination?.id == R.id.main_news_news_list_fragment }
            val stack = controller.get().navController.backStackDestinations()

            // recreate builds a new activity with the same intent, so handling the notification
            // again would push the detail a second time.
            controller.recreate()
            // Waits until the nav host's current fragment has a view, then idles one simulated
            // second so that any navigation the new activity starts has run.
            waitUntil { controller.get().supportFragmentManager.findFragmentById(R.id.main_nav_host)?.childFragmentManager?.primaryNavigationFragment?.view != null }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertEquals(stack, controller.get().navController.backStackDestinations())
        }
    }

    @Test
    fun notificationOfHiddenModuleIsIgnored() {
        startServer(data(only("news"))).use {
            // jobs is off in this config, so this notification must leave the start screen in
            // place.
            val intent = notification(NotificationHelper.NotificationType.JOBS, 42)
            val activity = launchMainActivity(it, intent = intent)

            assertEquals(R.id.main_news_news_list_fragment, activity.navController.currentDestination?.id)
        }
    }

    @Test
    fun logoutEndsTheSessionOnTheServerAndLoginRedirectsToFirstModule() {
        startServer(data(only("news", "phonebook"))).use { server ->
            val activity = launchMainActivity(server)
            activity.onNavigationItemSelected(activity.binding.mainNavView.menu.findItem(R.id.main_nav_graph_phonebook))
            waitUntil { activity.navController.currentDestination?.id == R.id.main_phonebook_entries_fragment }

            // logout must revoke the token on the server and fall back to news with two items,
            // news and login.
            activity.logout()
            waitUntil { !app.repositoryManager.checkIsLoggedInLocal() && activity.visibleItems().size == 2 }
            assertEquals(R.id.main_news_news_list_fragment, activity.navController.currentDestination?.id)
            assertEquals("token-1", server.list("revokedTokens").single()["token"])

            // Clearing the revoked list lets the same token be stored and accepted again.
            server.list("revokedTokens").clear()
            storeSession(server, "token-1")
            // After login the activity lands on news, the first module, not on phonebook where it
            // was before the logout.
            activity.login()
            waitUntil { activity.visibleItems().contains(R.id.main_nav_graph_profile) }
            assertEquals(R.id.main_news_news_list_fragment, activity.navController.currentDestination?.id)
            assertTrue(activity.visibleItems().contains(R.id.main_nav_graph_phonebook))
        }
    }

    @Test
    fun deactivatedUserIsLoggedOut() {
        // The server reports the user as inactive, which must end the local session and bring back
        // the login item.
        startServer(data(only("news"), active = 0)).use {
            val activity = launchMainActivity(it)

            waitUntil { !app.repositoryManager.checkIsLoggedInLocal() }
            waitUntil { activity.visibleItems().contains(R.id.main_nav_graph_login) }
            assertFalse(activity.visibleItems().contains(R.id.main_nav_graph_profile))
        }
    }

    @Test
    fun resumeSendsTelemetry() {
        startServer(data(only("news"))).use { server ->
            launchMainActivity(server)

            val telemetry = waitFor { server.list("telemetry").firstOrNull() }
            // The version string is built from the build's version name and code; JSON numbers
            // parse to Double, so user id 1 reads as 1.0.
            assertEquals("v1.0.0 (1)", telemetry["appVersion"])
            assertEquals(1.0, telemetry["userId"])
        }
    }
}
