/*
 * Shows a long-duration Snackbar on the binding's root view with the localized delete-failure
 * message.
 */
package ch.garrenia.zeiterfassung.activities.main.timesheet.day

import ch.garrenia.zeiterfassung.R
import ch.garrenia.zeiterfassung.databinding.FragmentTimelogBasicOverviewBinding

import com.google.android.material.snackbar.Snackbar

class DayFragmentDeleteEntryErrorSnackbar(private val binding: FragmentTimelogBasicOverviewBinding, private val fragment: DayFragment) {

    /**
     * Each call builds and shows a new Snackbar, so repeated failures stack new messages.
     */
    operator fun invoke() {
        val deleteError = Snackbar.make(binding.root, fragment.getString(R.string.timelog_basic_overview_error_delete_time_entry), Snackbar.LENGTH_LONG)
        deleteError.show()
    }
}
