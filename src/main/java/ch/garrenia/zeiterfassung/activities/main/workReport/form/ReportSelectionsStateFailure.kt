/*
 * Passes an IllegalStateException from loading selections on to the fragment's
 * failedToLoadSelections.
 */
package ch.garrenia.zeiterfassung.activities.main.workReport.form

internal fun WorkReportFormFragment.reportSelectionsStateFailure(e: IllegalStateException) {
    failedToLoadSelections(e)
}
