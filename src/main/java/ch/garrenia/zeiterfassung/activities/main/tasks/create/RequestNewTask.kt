/*
 * Passes the new task form's values to the repository manager's sendNewTask and returns its
 * result.
 */
package ch.garrenia.zeiterfassung.activities.main.tasks.create

import android.text.Editable
import ch.garrenia.zeiterfassung.data.FileContainer
import ch.garrenia.zeiterfassung.data.TaskAssignee
import ch.garrenia.zeiterfassung.data.TaskCategory
import ch.garrenia.zeiterfassung.data.TaskCustomer
import ch.garrenia.zeiterfassung.extensions.toString
import java.util.Calendar

/**
 * Must run in a coroutine. The result is null when the application or its repository manager is
 * absent, so callers must treat null apart from false. Both text fields use an empty-string
 * fallback.
 */
internal suspend fun TaskFormFragment.requestNewTask(
    title: Editable,
    description: Editable,
    dueDate: Calendar?,
    category: TaskCategory,
    customer: TaskCustomer,
    assignee: TaskAssignee?,
    compressedImages: MutableList<FileContainer>
): Boolean? = intranetApplication?.repositoryManager?.sendNewTask(
    title.toString(""),
    description.toString(""),
    dueDate,
    category,
    customer,
    assignee,
    compressedImages
)
