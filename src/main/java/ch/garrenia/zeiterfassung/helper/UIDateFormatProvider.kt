package ch.garrenia.zeiterfassung.helper

import java.text.DateFormat
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * The date and time formats of the UI, in the default locale. Each getter gives a new Lazy, so a
 * screen builds its format once, on first use.
 */
object UIDateFormatProvider {
    /** e.g. "January 12, 2024" for a java.util.Date. */
    fun getLongDateFormatLazy(): Lazy<DateFormat> = lazy { DateFormat.getDateInstance(DateFormat.LONG) }

    /** e.g. "Jan 12, 2024" for a java.time date. */
    fun getMediumDateFormatterLazy(): Lazy<DateTimeFormatter> = lazy { DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM) }

    /** e.g. "9:30 AM" for a java.time time. */
    fun getShortTimeFormatterLazy(): Lazy<DateTimeFormatter> = lazy { DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT) }
}
