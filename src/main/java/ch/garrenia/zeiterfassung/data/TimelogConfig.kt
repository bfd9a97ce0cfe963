/*
 * Describes how the time log module records time, with two modes: a plain duration, or a start and
 * an end. A config may also allow an entry to create an expense allowance or be marked as a
 * holiday.
 */
package ch.garrenia.zeiterfassung.data

/**
 * How the time log module records time: recordMode (null: the resource flag
 * timelog_basic_enter_timespan decides) and whether an entry can create an expense allowance or be
 * marked as holiday.
 */
data class TimelogConfig(
    val recordMode: TimelogRecordMode?,
    val useExpenseAllowance: Boolean,
    val useIsHoliday: Boolean
)

/** HOURS: a duration is entered; FROMTO: a start and an end time. */
enum class TimelogRecordMode {
    HOURS,
    FROMTO
}
