/*
 * Formats a Duration as hours and minutes, with optional seconds. Hours are not capped at 24; for
 * example, 26 hours 3 minutes give "26:03".
 */
package ch.garrenia.zeiterfassung.helper

import java.time.Duration

object DurationHelper {
    /** e.g. "2:05" for 2 hours 5 minutes, "2:05:30" with showSeconds. */
    fun formatDuration(duration: Duration, showSeconds: Boolean): String =
        if (showSeconds) "%d:%02d:%02d".format(duration.toHours(), duration.toMinutesPart(), duration.toSecondsPart())
        else "%d:%02d".format(duration.toHours(), duration.toMinutesPart())
}
