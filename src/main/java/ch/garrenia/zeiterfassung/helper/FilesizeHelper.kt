/*
 * Turns byte counts into short strings in decimal units for display.
 */
package ch.garrenia.zeiterfassung.helper

import java.text.DecimalFormat

/**
 * File sizes for the user, in decimal units (1 kB = 1000 B).
 */
object FilesizeHelper {
    private val units = listOf("B", "kB", "MB", "GB", "TB")

    /** For example 512 -> "512 B", 1500 -> "1.5 kB", 2000000 -> "2 MB". */
    fun createDecimalFileSize(fileSize: Long): String {
        var size = fileSize.toDouble()
        var unit = 0
        // Stops at TB, so 5e15 bytes give "5000 TB". The format keeps one decimal and uses the
        // default locale's separator; for example, 1234 gives "1.2 kB".
        while (size >= 1000 && unit < units.lastIndex) {
            size /= 1000
            unit++
        }
        return "${DecimalFormat("0.#").format(size)} ${units[unit]}"
    }
}
