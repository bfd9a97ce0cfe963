/*
 * Shows the time entries of one day in a list and lets the user swipe an entry away to delete it.
 * onCreate parses the day from the navigation arguments and starts loadList, which fetches all
 * entries off the main thread, keeps those overlapping that day, sorts them into entryList, then
 * refreshes the adapter and the no-data layout. The adapter wraps the same entryList instance, so
 * every reload changes that list in place instead of replacing it. A successful delete reloads the
 * whole day, a failed one shows a snackbar, and a deactivated user is logged out.
 */
package ch.garrenia.zeiterfassung.activities.main.timesheet.day

import android.graphics.Canvas
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ch.garrenia.zeiterfassung.activities.main.MainActivityFragment
import ch.garrenia.zeiterfassung.activities.main.timelogBasic.overview.OverviewEntry
import ch.garrenia.zeiterfassung.activities.main.timelogBasic.overview.OverviewListAdapter
import ch.garrenia.zeiterfassung.data.timelogBasic.Timelog
import ch.garrenia.zeiterfassung.databinding.FragmentTimelogBasicOverviewBinding
import ch.garrenia.zeiterfassung.exceptions.UserDeactivatedException
import ch.garrenia.zeiterfassung.helper.DurationHelper
import ch.garrenia.zeiterfassung.helper.UIDateFormatProvider
import ch.garrenia.zeiterfassung.swipecontroller.RevealType
import ch.garrenia.zeiterfassung.swipecontroller.SwipeController
import ch.garrenia.zeiterfassung.swipecontroller.SwipeControllerActions
import com.squareup.moshi.JsonDataException
import java.io.IOException
import java.time.Instant
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class DayFragment : MainActivityFragment() {
    private val dayArgs: DayFragmentArgs by navArgs()
    /**
     * Nullable because it is cleared in onDestroyView while load and delete coroutines may still
     * be running, so every later use goes through a null check.
     */
    private var binding: FragmentTimelogBasicOverviewBinding? = null
    private lateinit var adapter: OverviewListAdapter
    /**
     * Must stay the same instance for the fragment's lifetime: the adapter holds a reference to
     * it, and loadList and deleteEntry read and refill it by position.
     */
    private val entryList: MutableList<OverviewEntry> = mutableListOf()
    private val dayInstant: String?
        get() {
            return dayArgs.instant
        }
    private val dateFormatter: DateTimeFormatter by UIDateFormatProvider.getMediumDateFormatterLazy()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mainActivity?.setLoadingScreenVisibility(true)

        // dayInstant must be an ISO-8601 instant string, because Instant.parse throws on anything
        // else; it marks the first moment of the day to show.
        val selectedDate: Instant = Instant.parse(dayInstant)
        if (Timber.treeCount > 0) Timber.v("selectedDay: $selectedDate")
        // Loading starts before any view exists, so loadList and addDataToList reach views only
        // through the nullable binding.
        loadList(selectedDate)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding: FragmentTimelogBasicOverviewBinding =
            FragmentTimelogBasicOverviewBinding.inflate(inflater, container, false)
        this.binding = binding

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val binding = this.binding ?: return
        // Only reading and deleting are offered for a single day, so the shared layout's add
        // button is disabled and removed from the layout.
        binding.timelogBasicOverviewAddNewButton.isEnabled = false
        binding.timelogBasicOverviewAddNewButton.visibility = View.GONE

        val recyclerView: RecyclerView = binding.timelogBasicOverviewRecyclerView
        setupRecyclerView(recyclerView)

        // Covers a view recreated after the list was already filled; otherwise loadList sets this
        // visibility once the data arrives.
        binding.timelogBasicOverviewNoDataLayout.root.visibility = if (entryList.isNotEmpty()) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

    override fun onDestroyView() {
        this.binding = null
        super.onDestroyView()
    }

    private fun setupRecyclerView(recyclerView: RecyclerView) {
        // The adapter is assigned here, after onCreateView has set binding; loadList reaches the
        // adapter only through a non-null binding, which avoids reading the lateinit field early.
        adapter = OverviewListAdapter(entryList)
        with(recyclerView) {
            layoutManager = LinearLayoutManager(this@DayFragment.context)
            itemAnimator = DefaultItemAnimator()
            adapter = this@DayFragment.adapter
        }
        setupSwipeController(recyclerView)
    }

    private fun setupSwipeController(recyclerView: RecyclerView) {
        val swipeController = SwipeController(
            object : SwipeControllerActions {
                override fun onRightClicked(position: Int) {
                    if (Timber.treeCount > 0) Timber.i("delete clicked for entry at position $position")
                    deleteEntry(position)
                }
            },
            RevealType.DELETE,
            null,
            { }
        )
        val itemTouchHelper = ItemTouchHelper(swipeController)
        itemTouchHelper.attachToRecyclerView(recyclerView)
        // The decoration passes each list redraw to the swipe controller so it can paint the
        // revealed delete action.
        recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                swipeController.onDraw(c)
            }
        })
    }

    /**
     * Runs on the lifecycle scope, which uses the main thread; only the network call inside
     * addDataToList moves to the IO dispatcher. The loading screen is hidden afterwards on both
     * success and failure.
     */
    private fun loadList(targetDay: Instant) = lifecycleScope.launch {
        addDataToList(targetDay)
        // The adapter is notified after a full reload rather than per item, because entryList may
        // have been cleared and rebuilt.
        binding?.timelogBasicOverviewRecyclerView?.post { adapter.notifyDataSetChanged() }
        mainActivity?.setLoadingScreenVisibility(false)
        binding?.timelogBasicOverviewNoDataLayout?.root?.let { noDataLayout ->
            noDataLayout.post {
                noDataLayout.visibility = if (entryList.isNotEmpty()) View.GONE else View.VISIBLE
            }
        }
    }

    private suspend fun addDataToList(
        startInstant: Instant
    ) {
        try {
            val timeEntries = withContext(Dispatchers.IO) {
                // Yields null when the application or its repository manager is unavailable, or
                // when the loader itself returns null; both are handled below as a load failure.
                this@DayFragment.intranetApplication?.repositoryManager?.loadTimeEntriesRemote()
            }
            if (timeEntries == null) {
                if (Timber.treeCount > 0) {
                    Timber.e("couldn't load time entries")
                }
                binding?.let { binding ->
                    withContext(Dispatchers.Main) {
                        binding.timelogBasicOverviewNoDataLayout.root.visibility = View.VISIBLE
                        mainActivity?.setLoadingScreenVisibility(false)
                    }
                }
                return
            }

            // Clearing happens only after a fetch has succeeded, so an exception thrown by the
            // fetch leaves the previously shown entries in place.
            entryList.clear()
            timeEntries.forEach { timeEntry ->
                if (timelogBelongsToDay(timeEntry, startInstant)) {
                    val createdAt = timeEntry.createdAt
                    val day = dateFormatter.format(timeEntry.startTime)
                    val customerName = timeEntry.customerName
                    val formattedDuration = DurationHelper.formatDuration(timeEntry.duration, false)
                    val overviewEntry = OverviewEntry(
                        timeEntry,
                        createdAt,
                        day,
                        customerName,
                        formattedDuration
                    )
                    entryList.add(overviewEntry)
                }
            }
            // Sorting relies on OverviewEntry's natural ordering, so the list order is defined
            // there.
            entryList.sort()
        } catch (ioe: IOException) {
            if (Timber.treeCount > 0) Timber.e(ioe, "couldn't load time entries")
            binding?.let { binding ->
                withContext(Dispatchers.Main) {
                    binding.timelogBasicOverviewNoDataLayout.root.visibility = View.VISIBLE
                    mainActivity?.setLoadingScreenVisibility(false)
                }
            }
        } catch (jde: JsonDataException) {
            if (Timber.treeCount > 0) Timber.e(jde, "couldn't load time entries")
            binding?.let { binding ->
                withContext(Dispatchers.Main) {
                    binding.timelogBasicOverviewNoDataLayout.root.visibility = View.VISIBLE
                    mainActivity?.setLoadingScreenVisibility(false)
                }
            }
        } catch (ude: UserDeactivatedException) {
            if (Timber.treeCount > 0) Timber.i(ude, "user deactivated")
            // Logging out replaces any error display, and no partial list is built.
            mainActivity?.logout()
        }
    }

    private fun timelogBelongsToDay(timeEntry: Timelog, startInstant: Instant): Boolean {
        // last nanosecond of the day starting at startInstant
        val endInstant: Instant =
            startInstant.plusSeconds(86399).plusNanos(999999999)
        // An entry is rejected only when it lies entirely before or entirely after the day. For a
        // day starting at 00:00, an entry from 22:00 the day before to 01:00 is kept, because its
        // end is not before the start. An entry spanning the whole day is also kept.
        if (timeEntry.startTime.toInstant().isBefore(startInstant)
            && timeEntry.endTime.toInstant().isBefore(startInstant)
        )
            return false
        if (timeEntry.startTime.toInstant().isAfter(endInstant)
            && timeEntry.endTime.toInstant().isAfter(endInstant)
        )
            return false
        return true
    }

    private fun deleteEntry(position: Int) = lifecycleScope.launchWhenCreated {
        // The position comes from the swipe on the list, so it indexes entryList directly; this
        // holds only while the adapter shows that same list unchanged.
        val overviewEntry: OverviewEntry = entryList[position]
        val success = try {
            withContext(Dispatchers.IO) {
                DayFragmentDeleteEntrySuccess(this@DayFragment, overviewEntry)()
            }
        } catch (ioe: IOException) {
            if (Timber.treeCount > 0) Timber.e(ioe, "couldn't delete time entry")
            binding?.let {
                withContext(Dispatchers.Main) {
                    mainActivity?.setLoadingScreenVisibility(false)
                }
            }
            // false leads to the error snackbar below; the loading screen is hidden here because
            // no reload will follow.
            false // return value
        } catch (ude: UserDeactivatedException) {
            if (Timber.treeCount > 0) Timber.i(ude, "user deactivated")
            mainActivity?.logout()
            // Leaving early skips both the reload and the snackbar after the logout.
            return@launchWhenCreated
        }

        // success is null when no repository manager was reachable, which stays silent. Only an
        // explicit true reloads the day; false shows the error.
        if (success == true) {
            // The loading screen is shown again because loadList hides it once the refreshed list
            // is in place.
            mainActivity?.setLoadingScreenVisibility(true)
            val startInstant = Instant.parse(dayInstant)
            loadList(startInstant)
        } else if (success == false) {
            binding?.let { DayFragmentDeleteEntryErrorSnackbar(it, this@DayFragment)() }
        }
    }

}
