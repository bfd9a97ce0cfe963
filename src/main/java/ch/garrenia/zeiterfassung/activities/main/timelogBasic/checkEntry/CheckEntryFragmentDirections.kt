/*
 * Builds the argument-free navigation action that finishes creating a time entry from the check
 * screen.
 */
package ch.garrenia.zeiterfassung.activities.main.timelogBasic.checkEntry

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import ch.garrenia.zeiterfassung.R

class CheckEntryFragmentDirections private constructor() {
  companion object {
    /** Back to the module's start (the overview), the entry's screens popped. */
    fun actionFinishCreateTimeEntry(): NavDirections =
        ActionOnlyNavDirections(R.id.action_finishCreateTimeEntry)
  }
}
