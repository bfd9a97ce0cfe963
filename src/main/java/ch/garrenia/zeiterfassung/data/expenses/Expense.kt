package ch.garrenia.zeiterfassung.data.expenses

import java.time.LocalDate

/** One expense of the user; currency is an ISO 4217 code, reason the rejection reason. */
data class Expense(
    val id: Long,
    val type: ExpenseType,
    val title: String?,
    val description: String?,
    val imageNames: List<String>,
    val date: LocalDate?,
    val hours: Int?,
    val total: Double,
    val currency: String,
    val reason: String?,
    val canDelete: Boolean,
)
