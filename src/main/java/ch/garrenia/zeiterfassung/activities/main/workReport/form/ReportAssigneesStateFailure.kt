/*
 * Passes an IllegalStateException from loading assignees on to the fragment's
 * failedToLoadAssignees.
 */
package ch.garrenia.zeiterfassung.activities.main.workReport.form

internal fun WorkReportFormFragment.reportAssigneesStateFailure(e: IllegalStateException) {
    failedToLoadAssignees(e)
}
