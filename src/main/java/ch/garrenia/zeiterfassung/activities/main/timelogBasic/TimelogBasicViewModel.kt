/*
 * Keeps the time entry being built and the module's config while the user moves through the time
 * log screens. Both are null until a screen sets them.
 */
package ch.garrenia.zeiterfassung.activities.main.timelogBasic

import androidx.lifecycle.ViewModel
import ch.garrenia.zeiterfassung.data.TimelogConfig
import ch.garrenia.zeiterfassung.data.timelogBasic.CreateEntry

/** Scoped to the time log graph: the entry its screens fill in and the module's config. */
class TimelogBasicViewModel : ViewModel() {
    var createEntry: CreateEntry? = null
    var config: TimelogConfig? = null
}
