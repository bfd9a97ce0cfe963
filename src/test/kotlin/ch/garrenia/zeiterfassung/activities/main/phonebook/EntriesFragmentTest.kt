/*
 * Checks the phonebook list screen. data wraps entries into server JSON with only the phonebook
 * module on, entry builds one record, and launch returns the activity with a binding bound to the
 * EntriesFragment's view. rows can first drain the main looper, then lays the RecyclerView out at
 * 1000 by 4000 pixels and reads each row as a single TextView. The main test goes through the
 * default sort, search, re-sorting by family name, bold markup and selection. The other test feeds
 * a record that lacks most fields and expects the error state.
 */
package ch.garrenia.zeiterfassung.activities.main.phonebook

import android.graphics.Typeface
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import ch.garrenia.zeiterfassung.R
import ch.garrenia.zeiterfassung.activities.main.MainActivity
import ch.garrenia.zeiterfassung.activities.main.phonebook.entries.EntriesFragment
import ch.garrenia.zeiterfassung.databinding.FragmentPhonebookEntriesBinding
import ch.garrenia.zeiterfassung.launchMainActivity
import ch.garrenia.zeiterfassung.startServer
import ch.garrenia.zeiterfassung.userJson
import ch.garrenia.zeiterfassung.waitFor
import ch.garrenia.zeiterfassung.waitUntil
import intranet.stub.IntranetStubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class EntriesFragmentTest {
    private fun data(entries: String) = """
        {"clientConfig": {"modules": {"phonebook": true}}, "users": [${userJson(1, "token-1")}], "phonebook": [$entries]}
    """

    /**
     * Email and mobile number are always null, and the phone number ends with the id.
     */
    private fun entry(id: Int, firstName: String, name: String) =
        """{"id": $id, "firstName": "$firstName", "name": "$name", "email": null, "phoneNumber": "044 $id", "mobilePhoneNumber": null}"""

    /** Logged in with only the phonebook on, so MainActivity starts on it; returns its binding. */
    private fun launch(server: IntranetStubServer): Pair<MainActivity, FragmentPhonebookEntriesBinding> {
        val activity = launchMainActivity(server)
        val fragment = waitFor {
            activity.supportFragmentManager.findFragmentById(R.id.main_nav_host)?.childFragmentManager?.fragments
                ?.firstOrNull { it is EntriesFragment && it.view != null }
        }
        return activity to FragmentPhonebookEntriesBinding.bind(fragment.requireView())
    }


    /** The rows the list shows, after a layout pass; idle first runs what the main looper has queued. */
    private fun RecyclerView.rows(idle: Boolean = true): List<TextView> {
        // idle() runs everything queued on the main looper, such as pending adapter updates,
        // before the layout; passing false lays out the current state without running them.
        if (idle) shadowOf(android.os.Looper.getMainLooper()).idle()
        measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1000, 4000)
        // Every row is cast to TextView, so a row built from any other view type fails the cast.
        return (0 until childCount).map { getChildAt(it) as TextView }
    }

    private fun RecyclerView.names() = rows().map { it.text.toString() }

    @Test
    fun entriesAreSortedSearchedResortedByFamilyNameAndATapSelectsOne() {
        startServer(data(listOf(entry(1, "Max", "Muster"), entry(2, "Anna", "Zeller"), entry(3, "Bea", "Adler")).joinToString())).use {
            val (activity, binding) = launch(it)
            val list = binding.phonebookEntriesRecyclerView
            waitUntil { list.names().size == 3 }
            // The default order is by first name, and each row reads first name then family name.
            assertEquals(listOf("Anna Zeller", "Bea Adler", "Max Muster"), list.names())

            // a layout before anything queued runs shows the search's result
            binding.phonebookEntriesSearchTextInputEditText.setText("Adler")
            assertEquals(listOf("Bea Adler"), list.rows(idle = false).map { row -> row.text.toString() })

            // The search ignores case and matches parts of names, so the upper-case fragment still
            // finds two of the three entries.
            binding.phonebookEntriesSearchTextInputEditText.setText("LER")
            assertEquals(listOf("Anna Zeller", "Bea Adler"), list.names())

            // Position 1 in the sort dialog selects family-name order; the rows then show the
            // family name first while the search filter stays applied.
            shadowOf(activity).clickMenuItem(R.id.phonebook_sort)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.listView.performItemClick(null, 1, 1)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            assertEquals(listOf("Adler Bea", "Zeller Anna"), list.names())

            binding.phonebookEntriesSearchTextInputEditText.setText("")
            assertEquals(listOf("Adler Bea", "Muster Max", "Zeller Anna"), list.names())
            // In family-name order each row carries exactly one bold StyleSpan, and the next check
            // requires it to end right after the family name.
            val bold = (list.rows()[1].text as Spanned).let { text -> text.getSpans(0, text.length, StyleSpan::class.java).single() }
            assertEquals(Typeface.BOLD, bold.style)
            assertEquals("Muster", list.rows()[1].text.subSequence(0, (list.rows()[1].text as Spanned).getSpanEnd(bold)).toString())

            // The phonebook graph's back stack entry is taken while the list is shown; after
            // navigating, the selection is read from the PhonebookViewModel scoped to it.
            val phonebookEntry = activity.navController.getBackStackEntry(R.id.main_nav_graph_phonebook)
            list.rows()[1].performClick()
            waitUntil { activity.navController.currentDestination?.id == R.id.main_phonebook_entry_fragment }
            // In family-name order the second row is the entry with id 1.
            assertEquals(1L, ViewModelProvider(phonebookEntry)[PhonebookViewModel::class.java].selectedPhonebookEntry.value?.id)
        }
    }

    @Test
    fun invalidServerDataShowsTheSnackbarAndTheNoDataLayout() {
        // This record has no first name or phone numbers, so loading fails and no row is shown.
        startServer(data("""{"id": 1, "name": "Muster"}""")).use {
            val (activity, binding) = launch(it)

            val snackbar = waitFor { activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) }
            assertEquals(activity.getString(R.string.phonebook_entries_error_load_entries), snackbar.text.toString())
            waitUntil { binding.phonebookEntriesNoDataLayout.root.visibility == View.VISIBLE }
            // names() drains the looper first, so this confirms the list is still empty after
            // queued work has run.
            assertTrue(binding.phonebookEntriesRecyclerView.names().isEmpty())
        }
    }
}
