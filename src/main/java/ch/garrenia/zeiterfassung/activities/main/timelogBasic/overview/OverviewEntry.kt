package ch.garrenia.zeiterfassung.activities.main.timelogBasic.overview

import ch.garrenia.zeiterfassung.data.timelogBasic.Timelog

import java.time.ZonedDateTime

/**
 * Represents a single entry in the list which is displayed in the overview.
 */
data class OverviewEntry(
  val original: Timelog,
  val creationDate: ZonedDateTime,
  val dateString: String,
  val text: String,
  val durationString: String
) : Comparable<OverviewEntry> {
  /**
   * Newest first: if this entry is later, the base compare is positive, and multiplying by -1
   * places it before the other.
   */
  override fun compareTo(other: OverviewEntry): Int {
    // Sort descending since we negate the compare value
    return this.creationDate.compareTo(other.creationDate) * -1
  }
}
