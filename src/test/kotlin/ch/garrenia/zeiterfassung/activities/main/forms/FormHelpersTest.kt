/*
 * Robolectric tests that call the form helper functions of the absence, task and work report
 * screens directly. Before each test, a stub server with one user is started, that user's session
 * is stored, and MainActivity is built. host adds the fragment under test over the activity's
 * content with commitNow, so its view and binding exist at once. snackbar advances the main looper
 * and reads the newest snackbar text, then lets it go so the next check starts with none shown.
 * The server is closed after each test.
 */
package ch.garrenia.zeiterfassung.activities.main.forms

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import ch.garrenia.zeiterfassung.activities.main.MainActivity
import ch.garrenia.zeiterfassung.activities.main.absence.create.SendFailedSnackbar
import ch.garrenia.zeiterfassung.activities.main.absence.create.showDeleteAbsenceError
import ch.garrenia.zeiterfassung.activities.main.absence.create.showLoadAbsenceTypesError
import ch.garrenia.zeiterfassung.activities.main.tasks.create.TaskFormFragment
import ch.garrenia.zeiterfassung.activities.main.tasks.create.notifySendFailure
import ch.garrenia.zeiterfassung.activities.main.tasks.create.requestNewTask
import ch.garrenia.zeiterfassung.activities.main.tasks.create.showLoadingFailed
import ch.garrenia.zeiterfassung.activities.main.workReport.form.WorkReportFormFragment
import ch.garrenia.zeiterfassung.activities.main.workReport.form.reportAssigneesIoFailure
import ch.garrenia.zeiterfassung.activities.main.workReport.form.reportSelectionsFailure
import ch.garrenia.zeiterfassung.activities.main.workReport.form.reportWorkReportStateFailure
import ch.garrenia.zeiterfassung.data.FileContainer
import ch.garrenia.zeiterfassung.data.TaskCategory
import ch.garrenia.zeiterfassung.data.TaskCustomer
import ch.garrenia.zeiterfassung.databinding.FragmentAbsenceCreateBinding
import ch.garrenia.zeiterfassung.snackbarTexts
import ch.garrenia.zeiterfassung.startServer
import ch.garrenia.zeiterfassung.storeSession
import ch.garrenia.zeiterfassung.userJson
import intranet.stub.IntranetStubServer
import java.io.File
import java.io.IOException
import java.time.Duration
import java.util.Base64
import java.util.Calendar
import java.util.GregorianCalendar
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The absence form's binding, as the absence helpers get it. */
class AbsenceCreateHost : Fragment() {
    /**
     * Set in onCreateView, so reading it before the fragment has built its view throws.
     */
    lateinit var binding: FragmentAbsenceCreateBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentAbsenceCreateBinding.inflate(inflater, container, false).also { binding = it }.root
}

@RunWith(RobolectricTestRunner::class)
class FormHelpersTest {
    private lateinit var server: IntranetStubServer
    private lateinit var activity: MainActivity

    @Before
    fun launch() {
        // No module is turned on in the client config.
        server = startServer("""{"clientConfig": {}, "users": [${userJson(1, "token-1")}]}""")
        // The session is stored before the activity is built, so MainActivity finds it when it is
        // created.
        storeSession(server, "token-1")
        // setup takes the activity through create, start, resume and becoming visible.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun stop() = server.close()

    private fun <F : Fragment> host(fragment: F): F = fragment.also {
        // commitNow runs the transaction synchronously, so the fragment's onCreateView has run
        // when host returns.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, it).commitNow()
    }

    /**
     * The text of the newest snackbar shown, once the shown ones have settled. The clock then moves
     * on until it has gone: a snackbar shown while another is up waits in a queue that holds it only
     * weakly, so a garbage collection could drop it.
     */
    private fun snackbar(activity: Activity): String? {
        // One second lets the shown snackbars appear. lastOrNull then gives the newest one, or
        // null if none was shown, and the following three seconds let it go.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return activity.window.decorView.snackbarTexts().lastOrNull().also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)) }
    }

    @Test
    fun absenceHelpersShowTheirErrorAndReenableTheirButton() {
        val binding = host(AbsenceCreateHost()).binding
        // Disabling the button and changing its text puts it in a sending state; the helper must
        // restore both.
        binding.absenceCreateDeleteButton.apply { isEnabled = false; text = "…" }
        showDeleteAbsenceError(binding)
        assertEquals("The absence couldn't be deleted.", snackbar(activity))
        assertTrue(binding.absenceCreateDeleteButton.isEnabled)
        assertEquals("Delete", binding.absenceCreateDeleteButton.text.toString())

        binding.absenceCreateSubmitButton.apply { isEnabled = false; text = "…" }
        // SendFailedSnackbar is built and then invoked as a suspend function, hence runBlocking.
        // The text given becomes the snackbar's message.
        runBlocking { SendFailedSnackbar(binding, "Overlapping absence")() }
        assertEquals("Overlapping absence", snackbar(activity))
        assertTrue(binding.absenceCreateSubmitButton.isEnabled)
        assertEquals("Submit", binding.absenceCreateSubmitButton.text.toString())

        showLoadAbsenceTypesError(binding)
        assertEquals("The absence types couldn't be loaded.", snackbar(activity))
    }

    @Test
    fun taskFormHidesCustomersOnTheirFailureAndShowsOtherFailures() {
        val fragment = host(TaskFormFragment())
        fragment.showLoadingFailed(TaskFormFragment.ElementTypes.CUSTOMERS)
        assertEquals(View.GONE, fragment.binding!!.taskFormCustomersLayout.visibility)
        // A customers failure hides the customers field and shows no snackbar.
        assertNull(snackbar(activity))

        fragment.showLoadingFailed(TaskFormFragment.ElementTypes.ASSIGNEES)
        assertEquals("The assignees couldn't be loaded.", snackbar(activity))

        fragment.binding!!.taskFormSubmitButton.isEnabled = false
        fragment.notifySendFailure()
        assertEquals("The task couldn't be sent.", snackbar(activity))
        assertTrue(fragment.binding!!.taskFormSubmitButton.isEnabled)
    }

    @Test
    fun requestNewTaskStoresTheTaskWithItsImagesOnTheServer() {
        // Only the file's name and bytes matter; both are compared with what the server stored.
        val photo = File.createTempFile("photo", ".jpg").apply { writeBytes(byteArrayOf(-1, -40, 0, 13, 10, 45, 45)) }
        val send = { fragment: TaskFormFragment ->
            runBlocking {
                fragment.requestNewTask(
                    SpannableStringBuilder("Fix the door"), SpannableStringBuilder(), GregorianCalendar(2026, Calendar.MARCH, 5),
                    TaskCategory(3), TaskCustomer(4), null, mutableListOf(FileContainer(photo, "image/jpeg"))
                )
            }
        }
        // A fragment that was never added returns null.
        assertNull(send(TaskFormFragment()))

        // Once added, the fragment returns true and the task reaches the server.
        assertEquals(true, send(host(TaskFormFragment())))
        val task = server.list("tasks").single()
        // GregorianCalendar(2026, Calendar.MARCH, 5) becomes "2026-03-05". The category and
        // customer ids arrive as the strings "3" and "4", while userId is the Double 1.0.
        // Subtracting the key set leaves id and images out of the comparison.
        assertEquals(
            mapOf("title" to "Fix the door", "description" to "", "due_date" to "2026-03-05", "category_id" to "3", "customer_id" to "4", "userId" to 1.0),
            task - setOf("id", "images")
        )
        @Suppress("UNCHECKED_CAST")
        val image = (task["images"] as List<Map<String, Any?>>).single()
        assertEquals(photo.name, image["fileName"])
        // The image content is the Base64 of the file's bytes, unchanged.
        assertEquals(photo.readBytes().toList(), Base64.getDecoder().decode(image["content"] as String).toList())
    }

    @Test
    fun workReportFailuresShowTheirMessage() {
        val fragment = host(WorkReportFormFragment())
        // Each helper shows its own fixed message, whatever the exception's message is.
        fragment.reportAssigneesIoFailure(IOException("offline"))
        assertEquals("The assignees couldn't be loaded.", snackbar(activity))
        fragment.reportSelectionsFailure()
        assertEquals("The selections couldn't be loaded.", snackbar(activity))
        fragment.reportWorkReportStateFailure(IllegalStateException("no report"))
        assertEquals("The work report couldn't be loaded.", snackbar(activity))
    }
}
