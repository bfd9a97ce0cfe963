/*
 * Tests the time log's check screen and the timesheet's day screen against time entries held by
 * the server. openCheckEntry fills the TimelogBasicViewModel scoped to the time log graph with a
 * CreateEntry and a config. It then navigates through the enter-time screen to the check screen,
 * and rows reads each row's TextViews once the RecyclerView shows the expected count. The day test
 * feeds raw touch events with explicit timestamps and draws frames by hand, so the swipe
 * controller can reveal and run its delete button. The server's entry list is then checked to see
 * what was stored or removed.
 */
package ch.garrenia.zeiterfassung.activities.main

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import ch.garrenia.zeiterfassung.R
import ch.garrenia.zeiterfassung.activities.main.timelogBasic.TimelogBasicViewModel
import ch.garrenia.zeiterfassung.activities.main.timelogBasic.checkEntry.CheckEntryFragment
import ch.garrenia.zeiterfassung.activities.main.timelogBasic.enterTime.EnterTimeFragmentDirections
import ch.garrenia.zeiterfassung.activities.main.timelogBasic.overview.OverviewFragmentDirections
import ch.garrenia.zeiterfassung.activities.main.timesheet.day.DayFragment
import ch.garrenia.zeiterfassung.activities.main.timesheet.overview.OverviewFragmentDirections as TimesheetOverviewDirections
import ch.garrenia.zeiterfassung.data.TimelogConfig
import ch.garrenia.zeiterfassung.data.TimelogRecordMode
import ch.garrenia.zeiterfassung.data.timelogBasic.CreateEntry
import ch.garrenia.zeiterfassung.data.timelogBasic.Customer
import ch.garrenia.zeiterfassung.data.timelogBasic.Project
import ch.garrenia.zeiterfassung.launchMainActivity
import ch.garrenia.zeiterfassung.snackbarTexts
import ch.garrenia.zeiterfassung.startServer
import ch.garrenia.zeiterfassung.userJson
import ch.garrenia.zeiterfassung.waitFor
import ch.garrenia.zeiterfassung.waitUntil
import intranet.stub.IntranetStubServer
import java.time.Duration
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TimelogCheckEntryAndTimesheetDayTest {
    /**
     * Two users share the data, only the named module is turned on, and entries are inserted as
     * raw JSON.
     */
    private fun data(module: String, entries: String = "") = """
        {"clientConfig": {"modules": {"$module": true}}, "users": [${userJson(1, "token-1")}, ${userJson(2, "token-2")}],
         "timeEntries": [$entries]}
    """

    /**
     * The duration is derived from the two times in ISO-8601 form; 08:00 to 10:30 gives PT2H30M.
     */
    private fun entryJson(id: Int, userId: Int, start: String, end: String, createdAt: String, customer: String) =
        """{"id": $id, "userId": $userId, "startTime": "$start", "endTime": "$end",
            "duration": "${Duration.between(ZonedDateTime.parse(start), ZonedDateTime.parse(end))}",
            "createdAt": "$createdAt", "customerName": "$customer"}"""

    /**
     * Returns only once the module's start screen is the current destination.
     */
    private fun launch(server: IntranetStubServer, startDestination: Int): MainActivity {
        val activity = launchMainActivity(server)
        waitUntil { activity.navController.currentDestination?.id == startDestination }
        return activity
    }

    /**
     * Polls until the nav host's primary fragment is a T and has a view; the reified T makes the
     * type check work at run time.
     */
    private inline fun <reified T : Fragment> MainActivity.screen(): T = waitFor {
        supportFragmentManager.findFragmentById(R.id.main_nav_host)!!.childFragmentManager.primaryNavigationFragment
            ?.takeIf { it is T && it.view != null } as T?
    }

    /** The texts of each row of the list, once it shows count rows. */
    private fun RecyclerView.rows(count: Int): List<List<String>> {
        // Waits for exactly count children with no pending layout, so the texts are final. Every
        // child of a row must be a TextView, or the cast fails.
        waitUntil { childCount == count && !isLayoutRequested }
        return (0 until childCount).map { row ->
            val group = getChildAt(row) as ViewGroup
            (0 until group.childCount).map { (group.getChildAt(it) as TextView).text.toString() }
        }
    }

    /**
     * start and end lie 2:30 apart at +01:00, which gives the expected rows and the stored
     * duration.
     */
    private val start = ZonedDateTime.parse("2024-03-05T08:00:00+01:00")
    private val end = ZonedDateTime.parse("2024-03-05T10:30:00+01:00")
    /**
     * The customer always has id 7 and expense creation is always off; only the project and the
     * holiday flag vary.
     */
    private fun entry(project: Project? = null, holiday: Boolean = false) =
        CreateEntry(Customer(7, "ACME"), project, start, end, shouldCreateExpense = false, isHoliday = holiday)

    /** From the time log's start through the (absent) time entry screen to the check screen. */
    private fun MainActivity.openCheckEntry(entry: CreateEntry, config: TimelogConfig?): CheckEntryFragment {
        // Popping back to the overview, which stays on the stack, lets one test open the check
        // screen several times.
        navController.popBackStack(R.id.main_timelog_basic_overview_fragment, false)
        // The view model belongs to the time log graph's back stack entry, so the screens inside
        // that graph share it; it is filled before navigating.
        ViewModelProvider(navController.getBackStackEntry(R.id.main_nav_graph_timelog_basic))[TimelogBasicViewModel::class.java]
            .apply { createEntry = entry; this.config = config }
        // Going through the enter-time screen builds the same back stack that a user's way to the
        // check screen would build.
        navController.navigate(OverviewFragmentDirections.actionStartCreateTimeEntry())
        navController.navigate(EnterTimeFragmentDirections.actionTimeEntered())
        return screen()
    }

    private fun CheckEntryFragment.list() = requireView().findViewById<RecyclerView>(R.id.timelog_basic_check_entry_recycler_view)!!
    private fun CheckEntryFragment.button() = requireView().findViewById<Button>(R.id.timelog_basic_check_entry_button)!!

    @Test
    fun checkEntryRowsFollowRecordModeAndFlags() {
        startServer(data("timelogBasic")).use { server ->
            val activity = launch(server, R.id.main_timelog_basic_overview_fragment)
            // The expected texts use the default locale's formats: a medium date, short times and
            // an h:mm duration.
            val date = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).format(start)
            val time = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
            val span = "${time.format(start)} - ${time.format(end)} (2:30)"

            // In these expectations the second config argument adds the expense row and the third
            // adds the holiday row; a project without a name adds no project row.
            val fromTo = activity.openCheckEntry(entry(Project(3, null)), TimelogConfig(TimelogRecordMode.FROMTO, true, false))
            assertEquals(
                listOf(listOf("Customer", "ACME"), listOf("Date", date), listOf("Time", span), listOf("Create expense", "No")),
                fromTo.list().rows(4)
            )

            // In HOURS mode the time row shows only the duration, 2:30.
            val hours = activity.openCheckEntry(entry(Project(3, "Website"), holiday = true), TimelogConfig(TimelogRecordMode.HOURS, false, true))
            assertEquals(
                listOf(listOf("Customer", "ACME"), listOf("Project", "Website"), listOf("Date", date), listOf("Time", "2:30"), listOf("Holiday", "Yes")),
                hours.list().rows(5)
            )

            // no config: the resource flag (false) shows the span, and no optional rows
            val noConfig = activity.openCheckEntry(entry(), null)
            assertEquals(listOf(listOf("Customer", "ACME"), listOf("Date", date), listOf("Time", span)), noConfig.list().rows(3))
        }
    }

    @Test
    fun submitStoresTheEntryAndReturnsToTheOverview() {
        startServer(data("timelogBasic")).use { server ->
            val activity = launch(server, R.id.main_timelog_basic_overview_fragment)
            activity.openCheckEntry(entry(Project(3, "Website"), holiday = true), null).button().performClick()

            waitUntil { activity.navController.currentDestination?.id == R.id.main_timelog_basic_overview_fragment }
            // No previous entry means the enter-time and check screens were popped and the
            // overview is the root.
            assertEquals(null, activity.navController.previousBackStackEntry) // the entry's screens are popped
            val stored = server.list("timeEntries").single()
            // The user id comes from the session of token-1 and parses as a Double.
            assertEquals(1.0, stored["userId"])
            assertEquals("ACME", stored["customerName"])
            // Comparing instants ignores whatever offset the server stores the time with.
            assertEquals(start.toInstant(), ZonedDateTime.parse(stored["startTime"] as String).toInstant())
            assertEquals("PT2H30M", stored["duration"])
            assertEquals(true, stored["isHoliday"])
        }
    }

    @Test
    fun overlappingEntryShowsTheLocalizedMessageAndEnablesTheButtonAgain() {
        // The stored entry of user 1 runs from 09:00 to 12:00 and overlaps the new entry from
        // 08:00 to 10:30, so submitting must fail.
        val stored = entryJson(1, 1, "2024-03-05T09:00:00+01:00", "2024-03-05T12:00:00+01:00", "2024-03-05T12:00:00+01:00", "Other")
        startServer(data("timelogBasic", stored)).use { server ->
            val activity = launch(server, R.id.main_timelog_basic_overview_fragment)
            val screen = activity.openCheckEntry(entry(), null)
            screen.button().performClick()

            // Waits for any snackbar text, which must be the app's localized overlap message.
            val message = waitFor { activity.window.decorView.findViewById<TextView>(R.id.snackbar_text)?.text?.toString() }
            assertEquals(activity.getString(R.string.timelog_basic_check_entry_error_send_overlapping), message)
            // After the failure the button becomes enabled again, the check screen stays, and the
            // server still holds only its one entry.
            waitUntil { screen.button().isEnabled }
            assertEquals(R.id.main_timelog_basic_check_entry_fragment, activity.navController.currentDestination?.id)
            assertEquals(1, server.list("timeEntries").size)
        }
    }

    private fun RecyclerView.touch(action: Int, x: Float, y: Float, time: Long) {
        // The event uses downTime 0, the given event time and metaState 0; recycle hands it back
        // to the pool after dispatch.
        val event = MotionEvent.obtain(0, time, action, x, y, 0)
        dispatchTouchEvent(event)
        event.recycle()
    }

    /** Lets time pass frame by frame (animations run, the swipe controller draws). */
    private fun RecyclerView.frames(count: Int) = repeat(count) {
        // Each frame advances the looper by 50 ms and draws the list into a throwaway bitmap,
        // because the swipe controller does its drawing in the draw pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        draw(Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun dayListsTheEntriesOverlappingItNewestFirstAndSwipeDeletes() {
        // The day is 2024-03-05 in UTC. Entries 1 and 2 overlap it, entry 3 ends at 23:00 on the
        // 4th and entry 4 starts on the 6th, so two rows show. Night was created later than
        // Morning, so it is listed first.
        val entries = listOf(
            entryJson(1, 1, "2024-03-05T08:00:00Z", "2024-03-05T10:00:00Z", "2024-03-05T10:05:00Z", "Morning"),
            entryJson(2, 1, "2024-03-04T22:00:00Z", "2024-03-05T01:00:00Z", "2024-03-05T12:00:00Z", "Night"),
            entryJson(3, 1, "2024-03-04T08:00:00Z", "2024-03-04T23:00:00Z", "2024-03-05T13:00:00Z", "Yesterday"),
            entryJson(4, 1, "2024-03-06T00:00:00Z", "2024-03-06T02:00:00Z", "2024-03-06T03:00:00Z", "Tomorrow")
        ).joinToString()
        startServer(data("timesheet", entries)).use { server ->
            val activity = launch(server, R.id.main_timesheet_overview_fragment)
            // The day is passed as an ISO instant string at UTC midnight.
            activity.navController.navigate(TimesheetOverviewDirections.actionOpenTimesheetDay("2024-03-05T00:00:00Z"))
            val list = activity.screen<DayFragment>().requireView().findViewById<RecyclerView>(R.id.timelog_basic_overview_recycler_view)!!
            // Column 1 of each row holds the customer name.
            assertEquals(listOf("Night", "Morning"), list.rows(2).map { it[1] })

            // The gestures use event times 0, 10 000 and 20 000 ms, so no gesture's timestamps
            // fall inside an earlier one.
            list.swipeDeleteFirstRow(0)
            // Once the delete reaches the server, Night is gone there and three of the four
            // entries remain.
            waitUntil { server.list("timeEntries").none { it["customerName"] == "Night" } }
            assertEquals(listOf("Morning"), list.rows(1).map { it[1] })
            assertEquals(3, server.list("timeEntries").size)

            // a failed delete, once answered false (the entry is already gone there), once with the
            // server down, keeps the entry listed and shows its error
            val noData = activity.findViewById<View>(R.id.timelog_basic_overview_no_data_layout)!!
            // Runs one failing delete: the error snackbar must appear, Morning must stay listed
            // and the empty view must stay hidden. The looper then idles four seconds so that this
            // snackbar is gone before the next one.
            val deleteFails = { time: Long ->
                list.swipeDeleteFirstRow(time)
                assertEquals("The entry couldn't be deleted.", waitFor { activity.window.decorView.snackbarTexts().lastOrNull() })
                assertEquals(listOf("Morning"), list.rows(1).map { it[1] })
                assertEquals(View.GONE, noData.visibility)
                // the snackbar goes before the next one is shown
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
            }
            // Removing Morning on the server makes the next delete fail while the list still shows
            // the entry.
            server.list("timeEntries").removeIf { it["customerName"] == "Morning" }
            deleteFails(10_000)
            // With the server closed, the second delete fails because no answer comes.
            server.close()
            deleteFails(20_000)
        }
    }

    /** Swipes the first row to the left, then taps the revealed button at its right end. */
    private fun RecyclerView.swipeDeleteFirstRow(time: Long) {
        // The gesture runs through the vertical middle of the first row and starts 10 px from the
        // right edge.
        val y = getChildAt(0).let { it.top + it.height / 2f }
        val x = width - 10f
        // A down event, a short move and then a move and lift 10 px from the left edge make one
        // leftward swipe lasting 60 ms.
        touch(MotionEvent.ACTION_DOWN, x, y, time)
        touch(MotionEvent.ACTION_MOVE, x - 30, y, time + 20)
        touch(MotionEvent.ACTION_MOVE, 10f, y, time + 40)
        touch(MotionEvent.ACTION_UP, 10f, y, time + 60)
        // Twenty frames, one simulated second, let the swipe settle; the row must then sit
        // translated to the left.
        frames(20)
        assertTrue(getChildAt(0).translationX < 0)
        // A tap two seconds later at the starting point hits the revealed button at the row's
        // right end.
        touch(MotionEvent.ACTION_DOWN, x, y, time + 2000)
        touch(MotionEvent.ACTION_UP, x, y, time + 2010)
    }
}
