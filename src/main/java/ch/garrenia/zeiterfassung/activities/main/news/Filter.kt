package ch.garrenia.zeiterfassung.activities.main.news

import ch.garrenia.zeiterfassung.data.NewsCategory

/** A news category in the filter dialog and whether the list is filtered by it. */
data class Filter(val category: NewsCategory, var isApplied: Boolean)
