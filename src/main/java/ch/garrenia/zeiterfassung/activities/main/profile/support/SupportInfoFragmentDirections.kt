/*
 * Builds the argument-free navigation action that leads from the support info screen back to the
 * profile.
 */
package ch.garrenia.zeiterfassung.activities.main.profile.support

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import ch.garrenia.zeiterfassung.R

class SupportInfoFragmentDirections private constructor() {
  companion object {
    fun actionReturnToProfile(): NavDirections = ActionOnlyNavDirections(R.id.action_return_to_profile)
  }
}
