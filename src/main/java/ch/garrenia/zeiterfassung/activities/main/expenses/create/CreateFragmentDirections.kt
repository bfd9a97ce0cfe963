/*
 * Supplies the create screen's only outgoing navigation, a NavDirections with an action id and no
 * arguments.
 */
package ch.garrenia.zeiterfassung.activities.main.expenses.create

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import ch.garrenia.zeiterfassung.R

/**
 * Holds only factory functions, so it is never instantiated.
 */
class CreateFragmentDirections private constructor() {
  companion object {
    /** Back to the module's start once the expense is created. */
    fun actionExpenseCreated(): NavDirections = ActionOnlyNavDirections(R.id.action_expense_created)
  }
}
