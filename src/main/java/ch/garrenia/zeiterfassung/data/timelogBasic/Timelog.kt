/*
 * One logged time span for a customer; its duration is stored as given, not derived from start and
 * end.
 */
package ch.garrenia.zeiterfassung.data.timelogBasic

import java.time.Duration
import java.time.ZonedDateTime

data class Timelog (
    val id: Long,
    val startTime: ZonedDateTime,
    val endTime: ZonedDateTime,
    val duration: Duration,
    val createdAt: ZonedDateTime,
    val customerName: String
)
