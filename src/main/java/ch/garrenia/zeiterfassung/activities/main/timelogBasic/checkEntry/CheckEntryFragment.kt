/*
 * Shows a read-only summary of the time entry held in the shared view model and sends it when the
 * user confirms. In onCreate, createList turns the entry and config into label/value rows in the
 * elements list, and onViewCreated hands that same list to the adapter. Pressing the button
 * disables it, shows progress and calls submit, which sends the entry on the IO dispatcher. A
 * "true" reply navigates away; IO or JSON failures and any other reply show a snackbar and
 * re-enable the button; a deactivated user is logged out.
 */
package ch.garrenia.zeiterfassung.activities.main.timelogBasic.checkEntry

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.navGraphViewModels
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import ch.garrenia.zeiterfassung.R
import ch.garrenia.zeiterfassung.activities.main.MainActivityFragment
import ch.garrenia.zeiterfassung.activities.main.timelogBasic.TimelogBasicViewModel
import ch.garrenia.zeiterfassung.data.TimelogConfig
import ch.garrenia.zeiterfassung.data.TimelogRecordMode
import ch.garrenia.zeiterfassung.data.timelogBasic.CreateEntry
import ch.garrenia.zeiterfassung.databinding.FragmentTimelogBasicCheckEntryBinding
import ch.garrenia.zeiterfassung.exceptions.UserDeactivatedException
import ch.garrenia.zeiterfassung.extensions.ifPlantedIntoForest
import ch.garrenia.zeiterfassung.helper.DurationHelper
import ch.garrenia.zeiterfassung.helper.UIDateFormatProvider
import com.github.razir.progressbutton.bindProgressButton
import com.github.razir.progressbutton.hideProgress
import com.github.razir.progressbutton.showProgress
import com.google.android.material.snackbar.Snackbar
import com.squareup.moshi.JsonDataException
import timber.log.Timber
import java.io.IOException
import java.time.Duration
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CheckEntryFragment : MainActivityFragment() {

    /**
     * Scoped to the timelog navigation graph, so it holds the createEntry and config filled in by
     * the earlier screens of that graph.
     */
    private val timelogBasicViewModel: TimelogBasicViewModel by navGraphViewModels(R.id.main_nav_graph_timelog_basic)

    /**
     * The adapter keeps this same list instance, so createList clears and refills it in place
     * rather than replacing it.
     */
    private val elements = mutableListOf<CheckEntryElement>()
    private var adapter: CheckEntryAdapter? = null

    /**
     * Non-null only between onCreateView and onDestroyView; code that touches the view goes
     * through binding?.run and is skipped outside that window.
     */
    private var binding: FragmentTimelogBasicCheckEntryBinding? = null

    private val dateFormatter by UIDateFormatProvider.getMediumDateFormatterLazy()
    private val timeFormatter by UIDateFormatProvider.getShortTimeFormatterLazy()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before any view exists, so binding is null here and the notify in createList is
        // skipped; the adapter built later in onViewCreated picks up the already filled list.
        createList(timelogBasicViewModel.createEntry, timelogBasicViewModel.config)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentTimelogBasicCheckEntryBinding.inflate(inflater, container, false)

        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding?.run {
            setupRecyclerView(timelogBasicCheckEntryRecyclerView)
            setupSubmitButton(timelogBasicCheckEntryButton)
        }
    }

    override fun onResume() {
        super.onResume()

        mainActivity?.setLoadingScreenVisibility(false)
    }

    override fun onDestroyView() {
        // Cleared before super so the fragment holds no reference to the destroyed view hierarchy.
        binding = null

        super.onDestroyView()
    }

    /**
     * Creates list for CheckEntry-RecyclerView. Has no error-handling.
     */
    private fun createList(
        entry: CreateEntry?,
        config: TimelogConfig?,
    ) {
        // Clearing first keeps a repeated call from duplicating rows; a null entry leaves the list
        // empty.
        elements.clear()

        entry?.let { entry ->
            val customerName = entry.customer.name
            val projectName = entry.project?.displayName
            // Each formatted value falls back to a placeholder string when the formatter returns
            // null.
            val startDate = dateFormatter.format(entry.startDate)
                ?: getString(R.string.general_date_placeholder)
            val startTime = timeFormatter.format(entry.startDate)
                ?: getString(R.string.general_time_placeholder_1)
            val endTime = timeFormatter.format(entry.endDate)
                ?: getString(R.string.general_time_placeholder_2)
            // A var because the time-span modes below wrap it. For example, 08:00 to 10:30 gives a
            // Duration of 2 h 30 min, formatted by DurationHelper; in FROMTO mode the row becomes
            // "08:00 - 10:30 (" plus that text plus ")".
            var duration =
                DurationHelper.formatDuration(Duration.between(entry.startDate, entry.endDate), false)
            val createExpense = entry.shouldCreateExpense.toYesNoString()
            val isHoliday = entry.isHoliday.toYesNoString()


            // Reads the view model's config, which is the same object createList received from
            // onCreate. A null config also falls into the null branch.
            when (timelogBasicViewModel.config?.recordMode) {
                TimelogRecordMode.HOURS -> {
                    // nothing happens, duration is correctly formatted
                }

                TimelogRecordMode.FROMTO -> {
                    duration = "$startTime - $endTime ($duration)"
                }

                null -> {
                    // Without a record mode, a boolean resource decides: false shows start and end
                    // times with the duration, true shows only the duration.
                    if (!resources.getBoolean(R.bool.timelog_basic_enter_timespan)) {
                        duration = "$startTime - $endTime ($duration)"
                    } else {
                        // nothing happens, duration is correctly formatted
                    }
                }
            }

            elements.add(
                CheckEntryElement(getString(R.string.general_customer_label), customerName)
            )
            // The project row is added only when the entry has a project.
            projectName?.let {
                elements.add(
                    CheckEntryElement(getString(R.string.general_project_label), projectName)
                )
            }
            elements.add(CheckEntryElement(getString(R.string.general_date_label), startDate))
            elements.add(CheckEntryElement(getString(R.string.general_time_label), duration))
            // Expense and holiday rows appear only when their config flag is exactly true, so a
            // null config hides both.
            if (config?.useExpenseAllowance == true) {
                elements.add(
                    CheckEntryElement(
                        getString(R.string.timelog_basic_check_entry_create_expense_label),
                        createExpense
                    )
                )
            }
            if (config?.useIsHoliday == true) {
                elements.add(
                    CheckEntryElement(
                        getString(R.string.timelog_basic_check_entry_is_holiday_label),
                        isHoliday
                    )
                )
            }
        }

        binding?.run {
            // Posting the notify to the view's queue delays it until the RecyclerView can handle
            // the change, and it runs only when a view exists.
            timelogBasicCheckEntryRecyclerView.post {
                adapter?.notifyDataSetChanged()
            }
        }
    }

    private fun Boolean.toYesNoString() =
        getString(if (this) R.string.general_yes_text else R.string.general_no_text)

    private fun setupRecyclerView(recyclerView: RecyclerView) {
        recyclerView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

        // The adapter reads elements directly, so rows added to the list show up after a notify.
        adapter = CheckEntryAdapter(elements)
        recyclerView.adapter = adapter
    }

    private fun setupSubmitButton(submitButton: Button) {
        // Binding to viewLifecycleOwner ties the button's progress drawable to the view's
        // lifecycle.
        viewLifecycleOwner.bindProgressButton(submitButton)

        submitButton.setOnClickListener {
            // Disabled until failedToSaveEntry re-enables it, which blocks double submits; success
            // navigates away and logout leaves it disabled.
            it.isEnabled = false
            submitButton.showProgress {
                buttonTextRes = R.string.timelog_basic_check_entry_submit_button
                progressColorRes = R.color.primary_button_font_color
            }

            submit()
        }
    }

    // if the entry has been sent to the API successfully, we send the user back to the overview,
    // else the failure will be displayed in a snack-bar
    private fun submit() = lifecycleScope.launchWhenCreated {
        val response: String? =
            try {
                // A thrown exception skips the when below and returns straight away.
                saveEntry()
            } catch (e: IOException) {
                // Snackbar and button updates are made on the main thread.
                withContext(Dispatchers.Main) {
                    failedToSaveEntry(exception = e)
                }
                return@launchWhenCreated
            } catch (e: JsonDataException) {
                withContext(Dispatchers.Main) {
                    failedToSaveEntry(exception = e)
                }
                return@launchWhenCreated
            } catch (e: UserDeactivatedException) {
                Timber.ifPlantedIntoForest { i(e, "user deactivated") }
                // No snackbar is shown here; the activity handles logout.
                mainActivity?.logout()
                return@launchWhenCreated
            }

        // value: return value of API request:
        // if "false", show error-message
        // else if "true", return to time overview
        // otherwise, the error-message will be displayed
        when (response) {
            "false" -> {
                // A literal "false" is also what saveEntry returns when there is nothing to send,
                // so it maps to the generic error text.
                withContext(Dispatchers.Main) {
                    failedToSaveEntry()
                }
            }

            "true" -> {
                // Only the exact string "true" counts as success.
                findNavController().navigate(CheckEntryFragmentDirections.actionFinishCreateTimeEntry())
            }

            else -> {
                withContext(Dispatchers.Main) {
                    // Any other reply is treated as an error message from the API and passed on
                    // for display.
                    failedToSaveEntry(response)
                }
            }
        }
    }

    private suspend fun saveEntry(): String {
        // With no entry in the view model nothing is sent, and the result is the same as a failed
        // request.
        val entry = timelogBasicViewModel.createEntry ?: return "false"
        return withContext(Dispatchers.IO) {
            // A null application or repository manager also falls back to "false".
            intranetApplication?.repositoryManager?.sendTimeEntry(entry)
                ?: "false" // Returns "true" when success, error-message on failure
        }
    }

    private fun failedToSaveEntry(customMessage: String? = null, exception: Exception? = null) {
        Timber.ifPlantedIntoForest { e(exception, "Entry couldn't be saved. customMessage: $customMessage") }

        // A null or empty message gives the generic error, the exact text "Overlapping timelog" is
        // replaced by its localized string, and anything else is shown as it is.
        val message = when {
            customMessage.isNullOrEmpty() ->
                getString(R.string.timelog_basic_check_entry_error_send)

            customMessage == "Overlapping timelog" ->
                getString(R.string.timelog_basic_check_entry_error_send_overlapping)

            else -> customMessage
        }

        binding?.run {
            Snackbar.make(root, message, Snackbar.LENGTH_LONG).show()

            // Restores the button after a failure so the user can try again.
            timelogBasicCheckEntryButton.isEnabled = true
            timelogBasicCheckEntryButton.hideProgress(R.string.timelog_basic_check_entry_submit_button)
        }
    }
}
