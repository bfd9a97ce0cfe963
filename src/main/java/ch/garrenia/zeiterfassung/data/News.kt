/*
 * Models news list items and news categories. isRead is a var so the list can mark a news as read
 * in place.
 */
package ch.garrenia.zeiterfassung.data

import java.util.Date

/** A news item of the list; isRead is the logged-in user's read mark. */
data class News(
    val id: Long,
    var isRead: Boolean,
    val thumbnailUrl: String?,
    val date: Date,
    val title: String,
    val category: String?,
    val leadText: String?
)

/**
 * A news category, known by its id and name.
 */
data class NewsCategory(val id: Long, val name: String)
