/*
 * Robolectric tests for the documents module and the document explorer module. Each test turns on
 * one of them with stub server data that also serves one downloadable file, hr/handbook.pdf.
 * launch registers an activity that views PDFs before starting MainActivity, so opening a PDF can
 * resolve to an activity. The helpers wait for list rows while advancing the main looper's clock,
 * click rows and read snackbars. An opened document is checked through the started ACTION_VIEW
 * intent and by reading its content URI back through the content resolver.
 */
package ch.garrenia.zeiterfassung.activities.main.documents

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.core.view.children
import ch.garrenia.zeiterfassung.R
import ch.garrenia.zeiterfassung.activities.main.MainActivity
import ch.garrenia.zeiterfassung.app
import ch.garrenia.zeiterfassung.launchMainActivity
import ch.garrenia.zeiterfassung.startServer
import ch.garrenia.zeiterfassung.userJson
import ch.garrenia.zeiterfassung.waitFor
import ch.garrenia.zeiterfassung.waitUntil
import intranet.stub.IntranetStubServer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DocumentsTest {

    /**
     * rest is spliced in as further members of the top-level object, so it must start with a
     * quoted key, as documents and explorer do. The files map serves "PDF handbook" as the content
     * the open tests read back.
     */
    private fun data(module: String, rest: String) = """
        {"clientConfig": {"modules": {"$module": true}}, "users": [${userJson(1, "token-1")}],
         "files": {"hr/handbook.pdf": {"mimeType": "application/pdf", "content": "PDF handbook"}}, $rest}
    """

    /**
     * "Fire drill" points at files/missing.pdf, and "Contacts" at hr/contacts.txt; the files map
     * in data holds neither, so only "Handbook" can be downloaded.
     */
    private val documents = """
        "documentCategories": [{"id": 1, "name": "Human resources"}, {"id": 2, "name": "Safety"}],
        "documents": [{"categoryId": 2, "name": "Fire drill", "mimeType": "application/pdf", "url": "files/missing.pdf"},
                      {"categoryId": 1, "name": "Handbook", "mimeType": "application/pdf", "url": "files/hr/handbook.pdf"},
                      {"categoryId": 1, "name": "Contacts", "mimeType": "text/plain", "url": "files/hr/contacts.txt"}]
    """

    /**
     * "hr/contracts" lies under "hr", and the file with a null directoryPath is at the top. So the
     * root lists HR, IT and Welcome, and hr lists Contracts and Handbook. Only Welcome has a
     * description.
     */
    private val explorer = """
        "documentExplorerDirectories": [{"directoryPath": "hr", "title": "HR"}, {"directoryPath": "hr/contracts", "title": "Contracts"},
                                        {"directoryPath": "it", "title": "IT"}],
        "documentExplorerFiles": [
          {"directoryPath": null, "id": 1, "mimeType": "text/plain", "title": "Welcome", "description": "Rules for everyone",
           "fileName": "welcome.txt", "fileSize": 1500, "url": "files/welcome.txt", "keywords": []},
          {"directoryPath": "hr", "id": 2, "mimeType": "application/pdf", "title": "Handbook", "description": null,
           "fileName": "handbook.pdf", "fileSize": 512, "url": "files/hr/handbook.pdf", "keywords": ["hr"]}]
    """

    /** Logged in, with an app that views PDF documents. */
    private fun launch(server: IntranetStubServer): MainActivity {
        // An activity whose filter takes ACTION_VIEW with the default category and type
        // application/pdf is added to Robolectric's package manager, so a PDF view intent has an
        // activity to resolve to.
        val viewer = ComponentName("viewer.app", "viewer.app.Viewer")
        shadowOf(app.packageManager).addActivityIfNotPresent(viewer)
        shadowOf(app.packageManager).addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataType("application/pdf")
        })
        return launchMainActivity(server)
    }

    /** The list's rows once it shows some (frames are drawn by advancing the clock). */
    private fun MainActivity.rows(id: Int): List<View> = waitFor {
        // Each attempt advances the main looper by 100 ms so that queued frames and animations
        // run; without it the list would never lay out its children.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // takeIf yields null while the list is empty or the loading screen still shows, so waitFor
        // retries until real rows are drawn.
        view<ViewGroup>(id).children.toList().takeIf { it.isNotEmpty() && binding.mainContent.mainLoadingScreen.root.visibility == View.GONE }
    }

    private fun <T : View> View.view(id: Int): T = findViewById<T>(id)!!

    private fun <T : View> MainActivity.view(id: Int): T = findViewById<T>(id)!!

    /**
     * A row that is itself a TextView gives its own text. Any other row must hold an
     * android.R.id.text1 child, or the !! in view throws.
     */
    private fun View.text(): String = ((this as? TextView) ?: view<TextView>(android.R.id.text1)).text.toString()

    /**
     * idle runs everything already queued on the main looper without advancing the clock, so the
     * click's handlers have run when this returns.
     */
    private fun View.click(): View = apply { performClick(); shadowOf(Looper.getMainLooper()).idle() }

    /**
     * The safe calls yield null until a snackbar with text exists, and waitFor retries until then.
     */
    private fun MainActivity.snackbar(): String =
        waitFor { findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString() }

    private fun MainActivity.noData(id: Int): Int = view<View>(id).visibility

    @Test
    fun categoriesListTheirDocumentsAndADocumentOpensWithItsMimeType() {
        startServer(data("documents", documents)).use {
            val activity = launch(it)
            assertEquals(listOf("Human resources", "Safety"), activity.rows(R.id.document_list_expandable_list_view).map { r -> r.text() })
            // Expanding both groups places each group's documents as rows under it, which the
            // second rows call picks up in list order.
            activity.view<ExpandableListView>(R.id.document_list_expandable_list_view).apply { expandGroup(0); expandGroup(1) }
            val rows = activity.rows(R.id.document_list_expandable_list_view)
            assertEquals(listOf("Human resources", "Handbook", "Contacts", "Safety", "Fire drill"), rows.map { r -> r.text() })

            // a failed download shows the error and leaves the documents clickable
            rows[4].click()
            // rows[4] is "Fire drill", whose file the server lacks.
            assertEquals("The document couldn't be opened.", activity.snackbar())
            // After the failed download, no viewer intent was started.
            assertNull(shadowOf(activity).nextStartedActivity)

            rows[1].click()
            // waitFor is needed because the file is downloaded before the intent is started.
            val intent = waitFor { shadowOf(activity).nextStartedActivity }
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("application/pdf", intent.type)
            // The data URI belongs to the app's provider with this authority, and the read grant
            // flag lets the receiving activity open it.
            assertEquals("ch.garrenia.zeiterfassung.provider", intent.data!!.authority)
            assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            // Reading the URI through the content resolver returns the server's file content, so
            // the file was stored locally before being shared.
            assertEquals("PDF handbook", app.contentResolver.openInputStream(intent.data!!)!!.reader().readText())
        }
    }

    @Test
    fun documentsThatCantBeReadShowTheErrorAndTheNoDataLayout() {
        // With Safety's name set to null, the test expects the load error and the no-data layout
        // instead of a list.
        startServer(data("documents", documents.replace("\"name\": \"Safety\"", "\"name\": null"))).use {
            val activity = launch(it)
            assertEquals("The documents couldn't be loaded.", activity.snackbar())
            assertEquals(View.VISIBLE, activity.noData(R.id.document_list_no_data_layout))
        }
    }

    @Test
    fun explorerListsSearchesOpensASubdirectoryAndAFile() {
        startServer(data("documentExplorer", explorer)).use {
            val activity = launch(it)
            val rows = activity.rows(R.id.document_explorer_list_recycler_view)
            assertEquals(listOf("HR", "IT", "Welcome"), rows.map { r -> r.text() })
            // The description appears only on file rows; rows[2] is the file "Welcome".
            assertEquals("Rules for everyone", rows[2].view<TextView>(R.id.document_explorer_file_description_text_view).text)
            // A fileSize of 1500 is shown as "1.5 kB", which is 1500 divided by 1000 with one
            // decimal.
            assertEquals("1.5 kB", rows[2].view<TextView>(R.id.document_explorer_file_size_text_view).text)
            assertEquals(View.GONE, activity.noData(R.id.document_explorer_no_data_layout))

            val search = activity.view<TextView>(R.id.document_explorer_list_search_text_input_edit_text)
            // directories match by title, files also by description
            search.text = "R"
            // a layout before anything queued runs shows the search's result
            val list = activity.view<ViewGroup>(R.id.document_explorer_list_recycler_view)
            // Measuring and laying out the list by hand at its current size binds the filtered
            // rows at once, before the looper runs anything queued.
            list.measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.height, View.MeasureSpec.EXACTLY))
            list.layout(list.left, list.top, list.right, list.bottom)
            // "R" matches the directory title "HR" and Welcome's description "Rules for everyone".
            // "IT" matches by neither title nor description and is dropped.
            assertEquals(listOf("HR", "Welcome"), list.children.map { r -> r.text() }.toList())
            // The same result holds once the queued work has run and frames were drawn.
            assertEquals(listOf("HR", "Welcome"), activity.rows(R.id.document_explorer_list_recycler_view).map { r -> r.text() })
            // Clearing the search brings back the full list, so row 0 is "HR" again.
            search.text = ""

            activity.rows(R.id.document_explorer_list_recycler_view)[0].click()
            // Opening a directory puts its path into the new back stack entry's arguments; waiting
            // for that keeps the next rows call from reading the root's old rows.
            waitUntil { activity.navController.currentBackStackEntry?.arguments?.getString("directoryPath") == "hr" }
            val hr = activity.rows(R.id.document_explorer_list_recycler_view)
            // The action bar takes the opened directory's title.
            assertEquals("HR", activity.supportActionBar!!.title)
            assertEquals(listOf("Contracts", "Handbook"), hr.map { r -> r.text() })
            // 512 stays in bytes, shown as "512 B".
            assertEquals("512 B", hr[1].view<TextView>(R.id.document_explorer_file_size_text_view).text)

            hr[1].click()
            val intent = waitFor { shadowOf(activity).nextStartedActivity }
            assertEquals("application/pdf", intent.type)
            assertEquals("PDF handbook", app.contentResolver.openInputStream(intent.data!!)!!.reader().readText())
        }
    }

    @Test
    fun unknownDirectoryShowsTheErrorAndTheNoDataLayout() {
        startServer(data("documentExplorer", explorer)).use { server ->
            val activity = launch(server)
            val itDirectory = activity.rows(R.id.document_explorer_list_recycler_view)[1]
            // server.list gives the stub's live list. Removing "it" after the root has loaded
            // makes only the later request for that directory fail, while its row is still on
            // screen.
            server.list("documentExplorerDirectories").removeIf { d -> d["directoryPath"] == "it" }

            itDirectory.click()
            assertEquals("The directory couldn't be loaded.", activity.snackbar())
            // The no-data layout appears after the failed load, so it is polled.
            waitUntil { activity.noData(R.id.document_explorer_no_data_layout) == View.VISIBLE }
        }
    }
}
