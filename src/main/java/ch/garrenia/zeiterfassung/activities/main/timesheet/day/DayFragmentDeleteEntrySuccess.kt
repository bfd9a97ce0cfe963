/*
 * Requests remote deletion of the entry's original time entry through the repository manager.
 */
package ch.garrenia.zeiterfassung.activities.main.timesheet.day

import ch.garrenia.zeiterfassung.activities.main.timelogBasic.overview.OverviewEntry

class DayFragmentDeleteEntrySuccess(private val fragment: DayFragment, private val entry: OverviewEntry) {

    /**
     * Yields null, not false, when intranetApplication or repositoryManager is null.
     */
    suspend operator fun invoke(): Boolean? {
        return fragment.intranetApplication?.repositoryManager?.removeTimeEntryRemote(entry.original.id)
    }

}
