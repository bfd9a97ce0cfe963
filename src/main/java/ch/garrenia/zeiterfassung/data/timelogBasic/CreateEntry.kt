/*
 * Models a time entry in creation: its customer, an optional project, start and end as zoned
 * date-times, and the expense and holiday flags.
 */
package ch.garrenia.zeiterfassung.data.timelogBasic

import java.time.ZonedDateTime

/** A time entry being created, sent to the server once checked. */
data class CreateEntry(
    val customer: Customer,
    val project: Project?,
    val startDate: ZonedDateTime,
    val endDate: ZonedDateTime,
    val shouldCreateExpense: Boolean,
    val isHoliday: Boolean
)

data class Customer(val id: Long, val name: String)

data class Project(val id: Long, val displayName: String?)
