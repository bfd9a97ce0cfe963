package ch.garrenia.zeiterfassung.data.timesheet

/** The state of a week's timesheet. */
enum class Status { OPEN, SUBMITTED, APPROVED, REJECTED }
