package ch.garrenia.zeiterfassung.activities.main.workReport.form

import java.io.IOException

/**
 * I/O errors go to the same selections failure handler, with their exception.
 */
internal fun WorkReportFormFragment.reportSelectionsIoFailure(e: IOException) {
    failedToLoadSelections(e)
}
