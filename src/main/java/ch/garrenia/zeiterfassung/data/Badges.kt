package ch.garrenia.zeiterfassung.data

/**
 * Unread or open counts per module, as the server gives them; null means no count.
 */
data class Badges(
    val news: Int? = null,
    val jobs: Int? = null,
    val tasks: Int? = null,
    val surveys: Int? = null,
    val enrollments: Int? = null,
    val chat: Int? = null,
    val workReports: Int? = null,
    val timesheet: Int? = null,
    val expense: Int? = null
)
