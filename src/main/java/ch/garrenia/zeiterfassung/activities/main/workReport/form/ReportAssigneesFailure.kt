/*
 * Reports a failed assignee load with no cause by calling the fragment's failedToLoadAssignees.
 */
package ch.garrenia.zeiterfassung.activities.main.workReport.form

internal fun WorkReportFormFragment.reportAssigneesFailure() {
    failedToLoadAssignees()
}
