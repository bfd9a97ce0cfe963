/*
 * Parses decimals the user typed by trying several NumberFormats in the given order.
 */
package ch.garrenia.zeiterfassung.helper

import java.text.NumberFormat
import java.text.ParsePosition

object DecimalParseHelper {
    /** The number of the first formatter that reads the whole text, or null when none does. */
    fun parseToDoubleOrNull(decimalString: String, formatters: Array<NumberFormat>): Double? {
        val text = decimalString.trim()
        for (formatter in formatters) {
            val position = ParsePosition(0)
            val number = formatter.parse(text, position)
            // Requiring the parse to end at the last character rejects partial reads. For example,
            // "1.5x" stops before x, so the next formatter is tried; empty text parses to null.
            if (number != null && position.index == text.length) return number.toDouble()
        }
        return null
    }
}
