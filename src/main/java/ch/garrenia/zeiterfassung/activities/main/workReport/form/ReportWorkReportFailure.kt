/*
 * Reports a failed work report load with no cause by calling the fragment's
 * failedToLoadWorkReport.
 */
package ch.garrenia.zeiterfassung.activities.main.workReport.form

internal fun WorkReportFormFragment.reportWorkReportFailure() {
    failedToLoadWorkReport()
}
