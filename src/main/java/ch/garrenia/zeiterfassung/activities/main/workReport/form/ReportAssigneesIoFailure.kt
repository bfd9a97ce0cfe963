/*
 * Passes an IOException from loading assignees on to the fragment's failedToLoadAssignees.
 */
package ch.garrenia.zeiterfassung.activities.main.workReport.form

import java.io.IOException

internal fun WorkReportFormFragment.reportAssigneesIoFailure(e: IOException) {
    failedToLoadAssignees(e)
}
