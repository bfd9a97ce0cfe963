package ch.garrenia.zeiterfassung.activities.main.workReport.form

/**
 * Reports a failed selections load with no cause by calling the fragment's failedToLoadSelections.
 */
internal fun WorkReportFormFragment.reportSelectionsFailure() {
    failedToLoadSelections()
}
