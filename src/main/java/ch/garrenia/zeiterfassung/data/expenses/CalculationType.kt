package ch.garrenia.zeiterfassung.data.expenses

/** How an expense type's amount comes about: a daily rate, an hourly rate times the hours, or not known. */
enum class CalculationType { DAILY_RATE, HOURLY_RATE, UNKNOWN }
