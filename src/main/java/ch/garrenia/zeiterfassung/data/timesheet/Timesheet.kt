/*
 * One week's timesheet with its status, an optional reason and its days.
 */
package ch.garrenia.zeiterfassung.data.timesheet

import java.time.ZonedDateTime

data class Timesheet(
    val weekNumber: Int,
    val status: Status,
    val reason: String? = null,
    val days: List<Day>
) {
    /**
     * Takes the earliest non-null day date at 00:00:00.0, or null if no day has a date.
     */
    fun getStartOfTimesheetOrNull(): ZonedDateTime? {
        return days.mapNotNull { it.date }.minOrNull()?.withHour(0)?.withMinute(0)?.withSecond(0)?.withNano(0)
    }

    /**
     * Takes the latest date at 23:59:59.999999999, so the range covers the whole last day.
     */
    fun getEndOfTimesheetOrNull(): ZonedDateTime? {
        return days.mapNotNull { it.date }.maxOrNull()?.withHour(23)?.withMinute(59)?.withSecond(59)?.withNano(999999999)
    }
}
