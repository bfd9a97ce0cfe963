/*
 * Checks the news module through MainActivity against a server seeded by data(...), which enables
 * only news, defines two categories and serves one PDF file. launch can add notification-style
 * extras (type NEWS plus an id) that send the activity straight to one news item. Helpers find the
 * NewsListFragment as the nav host's primary navigation fragment, read the HTML last loaded into
 * the detail WebView, trigger toolbar menu items once they are visible, and lay out recycler views
 * at a fixed size so their rows exist as child views. The tests cover listing and read marking,
 * category filtering, opening from a notification and going back, document viewing, and load
 * errors.
 */
package ch.garrenia.zeiterfassung.activities.main.news

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import ch.garrenia.zeiterfassung.MainNavGraphDirections
import ch.garrenia.zeiterfassung.R
import ch.garrenia.zeiterfassung.activities.main.MainActivity
import ch.garrenia.zeiterfassung.activities.main.news.newsList.NewsListFragment
import ch.garrenia.zeiterfassung.app
import ch.garrenia.zeiterfassung.helper.NotificationHelper
import ch.garrenia.zeiterfassung.launchMainActivity
import ch.garrenia.zeiterfassung.startServer
import ch.garrenia.zeiterfassung.userJson
import ch.garrenia.zeiterfassung.waitFor
import ch.garrenia.zeiterfassung.waitUntil
import intranet.stub.IntranetStubServer
import java.text.DateFormat
import java.time.Instant
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class NewsTest {
    /**
     * First item: category 1, with a lead text, read by nobody yet, and one PDF document whose url
     * points at the file entry declared in data.
     */
    private val holidays = """{"id": 1, "categoryId": 1, "title": "Holidays", "date": "2024-01-12T10:00:00Z", "leadText": "Plan",
        "htmlBody": "<p>Holiday plan</p>", "readBy": [],
        "documents": [{"name": "plan.pdf", "mimeType": "application/pdf", "url": "files/news/plan.pdf"}]}"""
    /**
     * Second item: category 2, no lead text, and readBy already holds user 1, so its row shows no
     * unread indicator.
     */
    private val printer = """{"id": 2, "categoryId": 2, "title": "New printer", "date": "2024-02-01T10:00:00Z",
        "htmlBody": "<p>Printer</p>", "readBy": [1]}"""

    /**
     * The news strings are joined with commas into the JSON array; passing none gives an empty
     * news list.
     */
    private fun data(vararg news: String) = """
        {"clientConfig": {"modules": {"news": true}}, "users": [${userJson(1, "token-1")}],
         "newsCategories": [{"id": 1, "name": "HR"}, {"id": 2, "name": "IT"}], "news": [${news.joinToString()}],
         "files": {"news/plan.pdf": {"mimeType": "application/pdf", "content": "PDF-DATA"}}}
    """

    private fun launch(server: IntranetStubServer, notifiedNewsId: Long? = null): MainActivity {
        // With no id the intent is null and launchMainActivity uses its default start; with an id
        // the extras carry the NEWS type and that id.
        val intent = notifiedNewsId?.let {
            Intent(app, MainActivity::class.java).putExtra("type", NotificationHelper.NotificationType.NEWS).putExtra("id", it)
        }
        return launchMainActivity(server, intent = intent)
    }

    /**
     * The as? cast yields null while the primary navigation fragment is anything other than the
     * news list, so waitFor keeps polling.
     */
    private fun MainActivity.newsList() =
        waitFor { supportFragmentManager.findFragmentById(R.id.main_nav_host)?.childFragmentManager?.primaryNavigationFragment as? NewsListFragment }

    /**
     * Returns the data of the last loadDataWithBaseURL call on the detail WebView, waiting while
     * the view is absent or nothing has been loaded yet.
     */
    private fun MainActivity.shownHtml() =
        waitFor { findViewById<WebView>(R.id.news_detail_web_view)?.let { shadowOf(it).lastLoadDataWithBaseURL?.data } }

    private fun MainActivity.menuAction(id: Int) {
        val menu = binding.mainToolbar.menu
        // The current screen fills the toolbar menu, so the test waits until the item exists and
        // is visible before triggering it by id.
        waitUntil { menu.findItem(id)?.isVisible == true }
        menu.performIdentifierAction(id, 0)
    }

    /** The rows of a recycler view, laid out. */
    private fun RecyclerView.rows(): List<View> {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
        return (0 until childCount).map { getChildAt(it) }
    }

    /**
     * Collects the text of every TextView in the tree, depth first in child order, so a row's
     * visible strings can be compared as a list.
     */
    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    /**
     * Formats an instant with the default locale's LONG date style in the JVM default time zone,
     * which is how the rows are expected to show dates.
     */
    private fun longDate(iso: String) = DateFormat.getDateInstance(DateFormat.LONG).format(Date.from(Instant.parse(iso)))

    @Test
    fun listShowsTheServersNewsAndOpeningOneMarksItReadAndShowsItsHtml() {
        startServer(data(holidays, printer)).use { server ->
            val activity = launch(server)
            // takeIf returns null until exactly two rows are laid out, so waitFor keeps polling
            // while the adapter catches up with the fragment's list.
            waitUntil { activity.newsList().newsElementList.size == 2 }
            val rows = waitFor { activity.findViewById<RecyclerView>(R.id.news_list_recycler_view)!!.rows().takeIf { it.size == 2 } }

            // Rows are newest first, so the later-dated printer item leads; take(3) compares only
            // its date, title and category.
            assertEquals(listOf(longDate("2024-02-01T10:00:00Z"), "New printer", "IT"), rows[0].texts().take(3))
            assertEquals(listOf(longDate("2024-01-12T10:00:00Z"), "Holidays", "HR", "Plan"), rows[1].texts())
            // The unread indicator follows readBy: user 1 is listed for the printer item, so it is
            // hidden there and shown for the holidays item.
            assertEquals(View.GONE, rows[0].findViewById<View>(R.id.news_list_unread_indicator)!!.visibility)
            assertEquals(View.VISIBLE, rows[1].findViewById<View>(R.id.news_list_unread_indicator)!!.visibility)

            rows[1].performClick()
            val html = activity.shownHtml()
            assertTrue(html, html.contains("<body> <p>Holiday plan</p></body>") && html.contains(activity.getString(R.string.default_local_css)))
            // Opening the item records user 1 as a reader on the server, whose stored list holds
            // the id as the double 1.0.
            assertEquals(listOf(1.0), server.list("news")[0]["readBy"])
        }
    }

    @Test
    fun filteringByACategoryListsOnlyItsNews() {
        startServer(data(holidays, printer)).use { server ->
            val activity = launch(server)
            val list = activity.newsList()
            waitUntil { list.newsElementList.size == 2 }

            activity.menuAction(R.id.news_filter)
            // Clicking list position 0 and then the positive button applies the first category, to
            // which only the holidays item belongs.
            val dialog = waitFor { ShadowDialog.getLatestDialog() as? AlertDialog }
            dialog.listView.performItemClick(null, 0, 0)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

            // the main looper runs one task at a time: a layout right after the list is refilled
            // shows the new list
            val looper = shadowOf(Looper.getMainLooper())
            // The ten-second deadline bounds the loop; while the looper is idle the loop sleeps 10
            // ms so that background work can post its result.
            val deadline = System.currentTimeMillis() + 10_000
            while (list.newsElementList.map { it.titleText } != listOf("Holidays")) {
                check(System.currentTimeMillis() < deadline) { "timed out" }
                if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
            }
            val recycler = list.requireView().findViewById<RecyclerView>(R.id.news_list_recycler_view)!!
            // single() fails unless exactly one row is laid out after filtering.
            assertTrue("Holidays" in recycler.rows().single().texts())
        }
    }

    @Test
    fun notificationIdOpensThatNewsAndBackShowsTheList() {
        startServer(data(holidays, printer)).use { server ->
            val activity = launch(server, notifiedNewsId = 2)
            assertTrue(activity.shownHtml().contains("<p>Printer</p>"))

            // After one back press the list must be the current destination and must load both
            // items again.
            activity.onBackPressedDispatcher.onBackPressed()
            waitUntil { activity.newsList().newsElementList.size == 2 }
            assertEquals(R.id.main_news_news_list_fragment, activity.navController.currentDestination?.id)
        }
    }

    @Test
    fun documentsMenuShowsTheListAndTappingADocumentViewsTheDownloadedFile() {
        startServer(data(holidays)).use { server ->
            val viewer = ComponentName("viewer", "viewer.PdfActivity")
            // Registers an activity that handles ACTION_VIEW for application/pdf in the default
            // category, so the app's viewing intent resolves to it.
            shadowOf(app.packageManager).apply {
                addActivityIfNotPresent(viewer)
                addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW, "application/pdf").apply { addCategory(Intent.CATEGORY_DEFAULT) })
            }
            val activity = launch(server, notifiedNewsId = 1)
            // Waiting for the HTML ensures the detail has loaded before its menu is used.
            activity.shownHtml()

            activity.menuAction(R.id.news_documents_show_documents)
            val documents = activity.findViewById<RecyclerView>(R.id.news_detail_document_list_recycler_view)!!
            // The documents list takes the WebView's place: the list becomes visible while the
            // WebView is set to GONE.
            waitUntil { documents.visibility == View.VISIBLE && activity.findViewById<View>(R.id.news_detail_web_view)!!.visibility == View.GONE }
            val rows = waitFor { documents.rows().takeIf { it.size == 1 } }
            assertEquals(listOf("plan.pdf"), rows[0].texts())

            rows[0].performClick()
            // The app downloads the file and starts a viewer with a content URI from its file
            // provider, granting only read permission; reading that URI through the content
            // resolver returns the bytes the server served.
            val intent = waitFor { shadowOf(activity).nextStartedActivity }
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("application/pdf", intent.type)
            assertEquals("ch.garrenia.zeiterfassung.provider", intent.data!!.authority)
            assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags)
            assertEquals("PDF-DATA", app.contentResolver.openInputStream(intent.data!!)!!.reader().readText())
        }
    }

    @Test
    fun serverErrorShowsTheSnackbarAndTheNoDataLayout() {
        // a news without a date makes the server fail
        startServer(data(holidays, """{"id": 3, "categoryId": 1, "title": "Broken"}""")).use { server ->
            val activity = launch(server)
            // The error text is searched among all texts in the window's decor view rather than in
            // one particular view.
            val text = activity.getString(R.string.news_overview_error_load_news)
            waitUntil { text in activity.window.decorView.texts() }
            assertEquals(View.VISIBLE, activity.newsList().requireView().findViewById<View>(R.id.news_list_no_data_layout)!!.visibility)

            // a news the server doesn't have
            activity.navController.navigate(MainNavGraphDirections.actionOpenNewsFromNotification(9))
            val detailText = activity.getString(R.string.news_detail_error_load_content)
            waitUntil { detailText in activity.window.decorView.texts() }
            // After the failure the loading screen has to be hidden again.
            waitUntil { activity.binding.mainContent.mainLoadingScreen.root.visibility == View.GONE }
        }
    }
}
