/*
 * Identifies a task assignee by its server id. The id is the only field, so equality is by id.
 */
package ch.garrenia.zeiterfassung.data

data class TaskAssignee(val id: Long)
