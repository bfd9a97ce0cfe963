/*
 * Robolectric tests for the chat channel list. The server data turns on only the chat module and
 * gives the user a chat user id, so MainActivity starts on the channel list. The tests find the
 * CustomChannelListFragment inside the nav host and take its CustomChannelListModule. Its floating
 * button takes the place of the header. Clicking the button either starts CreateChannelActivity at
 * once with the "Normal" type, or first shows a channel type dialog when super group channels are
 * allowed.
 */
package ch.garrenia.zeiterfassung.activities.main.chat.channelList

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import ch.garrenia.zeiterfassung.R
import ch.garrenia.zeiterfassung.activities.main.MainActivity
import ch.garrenia.zeiterfassung.app
import ch.garrenia.zeiterfassung.launchMainActivity
import ch.garrenia.zeiterfassung.startServer
import ch.garrenia.zeiterfassung.userJson
import ch.garrenia.zeiterfassung.waitFor
import com.sendbird.android.SendbirdChat
import com.sendbird.uikit.activities.CreateChannelActivity
import com.sendbird.uikit.widgets.HeaderView
import com.sendbird.uikit.widgets.SelectChannelTypeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
    private val data = """
        {"clientConfig": {"modules": {"chat": true}, "sendbirdAppId": "chat-app"},
         "users": [${userJson(1, "token-1", extra = ""","sendbirdUserId": "chat-1"""")}]}
    """

    /**
     * The nav host's child fragment manager holds the current destination's fragment. The as? cast
     * yields null until that fragment is the channel list, so waitFor keeps retrying.
     */
    private fun MainActivity.channelList(): CustomChannelListFragment = waitFor {
        supportFragmentManager.findFragmentById(R.id.main_nav_host)!!.childFragmentManager.fragments
            .firstOrNull() as? CustomChannelListFragment
    }

    @Test
    fun chatShowsTheChannelListWithTheButtonThatPicksANormalChannelWithoutDialog() {
        startServer(data).use { server ->
            val activity = launchMainActivity(server)
            assertEquals(R.id.main_chat_channel_list_fragment, activity.navController.currentDestination?.id)
            val fragment = activity.channelList()
            val module = fragment.module as CustomChannelListModule
            val fab = module.fab!!
            val header = module.headerComponent.rootView as HeaderView

            // The button sits directly in the fragment's root view, not inside the header.
            assertSame(fragment.requireView(), fab.parent)
            assertTrue(fab.isShown)
            assertNull("the button replaces the header", header.parent)
            // The same drawable instance shows that the button reuses the header's right-button
            // icon.
            assertSame(header.rightButton.drawable, fab.drawable)

            fab.performClick()
            // nextStartedActivity hands out the next started intent and consumes it, so a second
            // call would not see this one.
            val next = shadowOf(activity).nextStartedActivity
            assertEquals(CreateChannelActivity::class.java.name, next.component!!.className)
            assertEquals("Normal", next.getStringExtra(CreateChannelActivity.KEY_SELECTED_CHANNEL_TYPE))
            // No dialog: with super group channels off, the button goes straight to the create
            // screen.
            assertNull(ShadowDialog.getLatestDialog())
        }
    }

    @Test
    fun allowedSuperGroupChannelsAreOfferedInTheChannelTypeDialog() {
        // superGroupChannelsAllowed is a static flag shared by every test in the process, so the
        // finally block sets it back to false whatever happens.
        SendbirdChat.superGroupChannelsAllowed = true
        try {
            startServer(data).use { server ->
                val activity = launchMainActivity(server)
                (activity.channelList().module as CustomChannelListModule).fab!!.performClick()

                val dialog = ShadowDialog.getLatestDialog()
                // The dialog's content view holds the SelectChannelTypeView as its first child.
                val picker = dialog.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as SelectChannelTypeView
                // Filtering by visibility restricts the check to the choices the user sees; hidden
                // children of the picker are left out.
                val rows = picker.children.filter { it.visibility == View.VISIBLE }.map { it as TextView }.toList()
                assertEquals(listOf("Normal", "Super"), rows.map { it.text.toString() })

                // rows[1] is the "Super" row, as the assertion above established.
                rows[1].performClick()
                // Picking a type dismisses the dialog as well as starting the create screen.
                assertFalse(dialog.isShowing)
                val next = shadowOf(activity).nextStartedActivity
                assertEquals(CreateChannelActivity::class.java.name, next.component!!.className)
                assertEquals("Super", next.getStringExtra(CreateChannelActivity.KEY_SELECTED_CHANNEL_TYPE))
            }
        } finally {
            SendbirdChat.superGroupChannelsAllowed = false
        }
    }
}
