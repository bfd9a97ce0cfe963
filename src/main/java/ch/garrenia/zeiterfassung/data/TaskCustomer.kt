/*
 * Identifies a task customer by its server id. The id is the only field, so equality is by id.
 */
package ch.garrenia.zeiterfassung.data

data class TaskCustomer(val id: Long)
