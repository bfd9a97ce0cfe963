/*
 * Supplies the detail screen's only outgoing navigation, a NavDirections with an action id and no
 * arguments.
 */
package ch.garrenia.zeiterfassung.activities.main.expenses.detail

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import ch.garrenia.zeiterfassung.R

/**
 * Holds only factory functions, so it is never instantiated.
 */
class DetailFragmentDirections private constructor() {
  companion object {
    /** Back to the module's start once the expense is deleted. */
    fun actionExpenseDeleted(): NavDirections = ActionOnlyNavDirections(R.id.action_expense_deleted)
  }
}
