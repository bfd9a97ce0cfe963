/*
 * Names the four states a week's timesheet can be in, from open through submitted to approved or
 * rejected.
 */
package ch.garrenia.zeiterfassung.data.timesheet

/** Where a week's timesheet stands; a rejected one has a reason. */
enum class Status {
    OPEN,
    SUBMITTED,
    APPROVED,
    REJECTED
}
