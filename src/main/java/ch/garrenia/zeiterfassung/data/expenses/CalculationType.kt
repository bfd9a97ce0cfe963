/*
 * Names the three ways an expense amount is found; any when over it has to cover all three cases.
 */
package ch.garrenia.zeiterfassung.data.expenses

/** How the amount of an expense type is found: the rate itself, rate × hours, or typed by the user. */
enum class CalculationType {
    DAILY_RATE,
    HOURLY_RATE,
    UNKNOWN,
}
