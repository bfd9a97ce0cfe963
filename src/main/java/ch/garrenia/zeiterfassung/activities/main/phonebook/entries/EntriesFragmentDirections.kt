/*
 * Builds the argument-free action from the phonebook list to the entry screen. The entry itself
 * goes through PhonebookViewModel, so it has to be set there before navigating.
 */
package ch.garrenia.zeiterfassung.activities.main.phonebook.entries

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import ch.garrenia.zeiterfassung.R

class EntriesFragmentDirections private constructor() {
  companion object {
    /** Opens the entry the list selected in PhonebookViewModel. */
    fun actionShowPhonebookEntry(): NavDirections = ActionOnlyNavDirections(R.id.action_show_phonebook_entry)
  }
}
