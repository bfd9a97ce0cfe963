/*
 * Checks the support info screen, reached by navigating from the profile, where a user with no
 * modules enabled starts. openSupportInfo returns only once the send button is enabled. rows reads
 * the list by creating and binding one view holder per adapter position directly, so no layout
 * pass is needed. The tests check the displayed values and the record sent to the server, a failed
 * send after the server is closed, and the logout when the user has been deactivated on the
 * server.
 */
package ch.garrenia.zeiterfassung.activities.main.profile.support

import android.widget.TextView
import ch.garrenia.zeiterfassung.R
import ch.garrenia.zeiterfassung.activities.main.MainActivity
import ch.garrenia.zeiterfassung.app
import ch.garrenia.zeiterfassung.helper.TelemetryDataProvider
import ch.garrenia.zeiterfassung.launchMainActivity
import ch.garrenia.zeiterfassung.startServer
import ch.garrenia.zeiterfassung.userJson
import ch.garrenia.zeiterfassung.waitFor
import ch.garrenia.zeiterfassung.waitUntil
import intranet.stub.IntranetStubServer
import java.time.ZoneId
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SupportInfoFragmentTest {
    private val data = """{"clientConfig": {"modules": {}}, "users": [${userJson(1, "token-1")}]}"""


    /** MainActivity of the logged-in user (no module: it starts on the profile), moved on to the support info. */
    private fun openSupportInfo(server: IntranetStubServer): Pair<MainActivity, SupportInfoFragment> {
        val activity = launchMainActivity(server)
        activity.navController.navigate(R.id.main_profile_support_info_fragment)
        val fragment = waitFor {
            // !! fails the test at once if the nav host is missing, while as? keeps waitFor
            // polling until the first child fragment is the support info fragment.
            activity.supportFragmentManager.findFragmentById(R.id.main_nav_host)!!.childFragmentManager.fragments
                .firstOrNull() as? SupportInfoFragment
        }
        // Each test starts from the state where sending is possible.
        waitUntil { fragment.binding?.profileSupportInfoSendButton?.isEnabled == true }
        return activity to fragment
    }

    /** The rows of the list, label to value, as its adapter binds them. */
    private fun SupportInfoFragment.rows(): Map<String, String> {
        val recyclerView = binding!!.profileSupportInfoRecyclerView
        val adapter = recyclerView.adapter as SupportInfoAdapter
        // associate keys the map by label text, so rows with the same label would collapse into
        // one entry; the size comparison with the sent record depends on the labels being
        // distinct.
        return (0 until adapter.itemCount).associate { position ->
            val holder = adapter.createViewHolder(recyclerView, 0).also { adapter.bindViewHolder(it, position) }
            holder.binding.supportInfoLabel.text.toString() to holder.binding.supportInfoValue.text.toString()
        }
    }

    private fun MainActivity.snackbarText() =
        findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    @Test
    fun listsTheCollectedInfoAndSendingStoresItOnTheServerAndReturnsToProfile() {
        startServer(data).use { server ->
            val (activity, fragment) = openSupportInfo(server)
            val rows = fragment.rows()
            // Looks a row up by the text of its label string resource.
            fun row(label: Int) = rows[app.getString(label)]

            assertEquals("v1.0.0 (1)", row(R.string.app_info_app_version_label))
            assertEquals(
                "Android ${TelemetryDataProvider.androidVersionString}, ${TelemetryDataProvider.deviceString}",
                row(R.string.app_info_os_version_label)
            )
            assertEquals("1", row(R.string.app_info_user_id))
            // The language row reports both the JVM default locale and the first locale of the
            // app's resource configuration.
            assertEquals("jvm: ${Locale.getDefault()}, resources: ${app.resources.configuration.locales[0]}", row(R.string.app_info_language))
            assertEquals(ZoneId.systemDefault().toString(), row(R.string.app_info_timezone))
            assertEquals(server.baseUrl, row(R.string.app_info_base_url_label))
            // The test never grants location permission, so the row reads false.
            assertEquals("false", row(R.string.app_info_location_permission_granted))

            fragment.binding!!.profileSupportInfoSendButton.performClick()
            waitUntil { activity.navController.currentDestination?.id == R.id.main_profile_profile_fragment }
            // A successful send returns to the profile and leaves exactly one supportInfo record,
            // with one snake-case key per displayed row.
            val sent = server.list("supportInfo").single()
            assertEquals(rows.size, sent.size)
            assertEquals("1", sent["user_id"])
            assertEquals(server.baseUrl, sent["base_url"])
            assertEquals("false", sent["location_permission_granted"])
        }
    }

    @Test
    fun failedSendShowsTheSnackbarAndEnablesTheButtonAgain() {
        startServer(data).use { server ->
            val (activity, fragment) = openSupportInfo(server)
            // Closing the server before the click makes the upload fail.
            server.close()

            fragment.binding!!.profileSupportInfoSendButton.performClick()
            assertEquals(app.getString(R.string.profile_support_info_error_send), waitFor { activity.snackbarText() })
            // After the failure the button is enabled again and the screen stays on support info.
            waitUntil { fragment.binding!!.profileSupportInfoSendButton.isEnabled }
            assertEquals(R.id.main_profile_support_info_fragment, activity.navController.currentDestination?.id)
        }
    }

    @Test
    fun deactivatedUserIsLoggedOutOnSend() {
        startServer(data).use { server ->
            val (activity, fragment) = openSupportInfo(server)
            // Marking the server's user inactive makes the send log the user out locally without
            // storing the info, ending on the login screen.
            server.list("users").single()["active"] = 0

            fragment.binding!!.profileSupportInfoSendButton.performClick()
            waitUntil { !app.repositoryManager.checkIsLoggedInLocal() }
            assertTrue(server.list("supportInfo").isEmpty())
            waitUntil { activity.navController.currentDestination?.id == R.id.main_login_login_fragment }
        }
    }
}
