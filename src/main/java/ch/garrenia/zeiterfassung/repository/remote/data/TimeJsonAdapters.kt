/*
 * Moshi finds these annotated methods by their parameter and return types once the object is added
 * to a Moshi builder.
 */
package ch.garrenia.zeiterfassung.repository.remote.data

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.time.Duration
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/** java.time in the server's JSON: ISO-8601 date-times with offset and ISO-8601 durations ("PT1H30M"). */
object TimeJsonAdapters {
    /**
     * The output always includes the offset, such as +01:00 or Z.
     */
    @ToJson
    fun zonedDateTimeToJson(value: ZonedDateTime): String = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(value)

    /**
     * ZonedDateTime.parse also accepts a bracketed zone id after the offset.
     */
    @FromJson
    fun zonedDateTimeFromJson(json: String): ZonedDateTime = ZonedDateTime.parse(json)

    @ToJson
    fun durationToJson(value: Duration): String = value.toString()

    /**
     * Any text that is not an ISO duration throws DateTimeParseException.
     */
    @FromJson
    fun durationFromJson(json: String): Duration = Duration.parse(json)
}
