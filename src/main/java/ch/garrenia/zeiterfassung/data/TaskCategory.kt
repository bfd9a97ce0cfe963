/*
 * Identifies a task category by its server id. The id is the only field, so equality is by id.
 */
package ch.garrenia.zeiterfassung.data

data class TaskCategory(val id: Long)
