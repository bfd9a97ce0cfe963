/*
 * Passes an IOException from loading the work report on to the fragment's failedToLoadWorkReport.
 */
package ch.garrenia.zeiterfassung.activities.main.workReport.form

import java.io.IOException

internal fun WorkReportFormFragment.reportWorkReportIoFailure(e: IOException) {
    failedToLoadWorkReport(e)
}
