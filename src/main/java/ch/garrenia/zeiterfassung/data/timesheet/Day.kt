/*
 * One day's presence and absence durations plus expense and holiday flags; the date may be null.
 */
package ch.garrenia.zeiterfassung.data.timesheet

import java.time.Duration
import java.time.ZonedDateTime

data class Day (
    val date: ZonedDateTime?,
    val presence: Duration,
    val absence: Duration,
    val hasExpenses: Boolean,
    val isHoliday: Boolean
)
