package ch.garrenia.zeiterfassung.activities.main.chat.channelList

import ch.garrenia.zeiterfassung.R
import ch.garrenia.zeiterfassung.app
import ch.garrenia.zeiterfassung.launchMainActivity
import ch.garrenia.zeiterfassung.startServer
import ch.garrenia.zeiterfassung.userJson
import ch.garrenia.zeiterfassung.waitFor
import com.sendbird.uikit.activities.CreateChannelActivity
import com.sendbird.uikit.widgets.HeaderView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CustomChannelListFragmentTest {
    @Test
    fun chatShowsTheChannelListWithTheButtonThatPicksANormalChannelWithoutDialog() {
        startServer("""
            {"clientConfig": {"modules": {"chat": true}, "sendbirdAppId": "chat-app"},
             "users": [${userJson(1, "token-1", extra = ""","sendbirdUserId": "chat-1"""")}]}
        """).use { server ->
            val activity = launchMainActivity(server)
            assertEquals(R.id.main_chat_channel_list_fragment, activity.navController.currentDestination?.id)
            val fragment = waitFor {
                activity.supportFragmentManager.findFragmentById(R.id.main_nav_host)!!.childFragmentManager.fragments
                    .firstOrNull() as? CustomChannelListFragment
            }
            val module = fragment.module as CustomChannelListModule
            val fab = module.fab!!
            val header = module.headerComponent.rootView as HeaderView

            assertSame(fragment.requireView(), fab.parent)
            assertTrue(fab.isShown)
            assertNull("the button replaces the header", header.parent)
            assertSame(header.rightButton.drawable, fab.drawable)

            fab.performClick()
            val next = shadowOf(activity).nextStartedActivity
            assertEquals(CreateChannelActivity::class.java.name, next.component!!.className)
            assertEquals("Normal", next.getStringExtra(CreateChannelActivity.KEY_SELECTED_CHANNEL_TYPE))
            assertNull(ShadowDialog.getLatestDialog())
        }
    }
}
