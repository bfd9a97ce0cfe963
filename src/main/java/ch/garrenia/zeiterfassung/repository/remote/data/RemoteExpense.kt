/*
 * Maps the server's expense JSON to the app's Expense. Every field passes through as it is except
 * the date, which is parsed.
 */
package ch.garrenia.zeiterfassung.repository.remote.data

import ch.garrenia.zeiterfassung.data.expenses.Expense
import ch.garrenia.zeiterfassung.data.expenses.ExpenseType
import java.time.LocalDate

/** An expense as the server sends it; date is an ISO date ("2024-01-12"). */
data class RemoteExpense(
    val id: Long,
    val type: ExpenseType,
    val title: String?,
    val description: String?,
    val imageNames: List<String>,
    val date: String?,
    val hours: Int?,
    val total: Double,
    val currency: String,
    val reason: String?,
    val canDelete: Boolean,
) {
    /**
     * LocalDate.parse accepts only ISO dates. A null date stays null, and any other format throws
     * DateTimeParseException to the caller.
     */
    fun toExpense() = Expense(
        id, type, title, description, imageNames, date?.let(LocalDate::parse), hours, total, currency, reason, canDelete,
    )
}

/** The server's answer to creating or deleting an expense. */
data class RemoteExpenseResult(val success: Boolean)
