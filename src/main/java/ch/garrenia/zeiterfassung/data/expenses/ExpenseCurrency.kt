package ch.garrenia.zeiterfassung.data.expenses

/** The currency expenses are recorded in: its ISO 4217 code and the name shown to the user. */
data class ExpenseCurrency(
    val code: String,
    val displayName: String,
)
