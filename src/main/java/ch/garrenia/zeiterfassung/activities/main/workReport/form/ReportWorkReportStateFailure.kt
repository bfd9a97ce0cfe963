/*
 * Passes an IllegalStateException from loading the work report on to the fragment's
 * failedToLoadWorkReport.
 */
package ch.garrenia.zeiterfassung.activities.main.workReport.form

internal fun WorkReportFormFragment.reportWorkReportStateFailure(e: IllegalStateException) {
    failedToLoadWorkReport(e)
}
