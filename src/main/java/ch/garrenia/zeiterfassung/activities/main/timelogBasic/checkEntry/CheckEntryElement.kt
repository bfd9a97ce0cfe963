package ch.garrenia.zeiterfassung.activities.main.timelogBasic.checkEntry

/** One summary row of the check screen: a label and its value. */
data class CheckEntryElement(val label: String, val value: String)
