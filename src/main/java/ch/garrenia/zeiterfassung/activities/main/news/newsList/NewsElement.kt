/*
 * Precomputes what one news row displays, so the adapter only copies values into views. Only the
 * unread indicator's visibility can change after construction, through its setter, and the adapter
 * reads it on each bind.
 */
package ch.garrenia.zeiterfassung.activities.main.news.newsList

import ch.garrenia.zeiterfassung.data.News

/** One row of the news list: the news and what its row shows (visibilities are View constants). */
class NewsElement(
    val news: News,
    val thumbnailUrl: String?,
    val thumbnailVisibility: Int,
    val dateText: String,
    val titleText: String,
    val categoryText: String,
    val categoryVisibility: Int,
    private var unreadIndicatorVisibility: Int,
    val leadText: String?
) {
    fun getUnreadIndicatorVisibility(): Int = unreadIndicatorVisibility

    fun setUnreadIndicatorVisibility(visibility: Int) {
        unreadIndicatorVisibility = visibility
    }
}
