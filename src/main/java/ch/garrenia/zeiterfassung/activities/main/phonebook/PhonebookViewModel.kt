/*
 * Holds the phonebook entry picked in the list, so that the entry screen, which shares this view
 * model, can observe it.
 */
package ch.garrenia.zeiterfassung.activities.main.phonebook

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import ch.garrenia.zeiterfassung.data.PhonebookEntry

/**
 * Shared by the phonebook's screens (scoped to main_nav_graph_phonebook): the entry the list
 * selected for the entry screen.
 */
class PhonebookViewModel : ViewModel() {
    /**
     * Only setSelectedPhonebookEntry writes it; other code sees only the read-only LiveData below.
     */
    private val selectedEntry = MutableLiveData<PhonebookEntry>()
    val selectedPhonebookEntry: LiveData<PhonebookEntry> get() = selectedEntry

    fun setSelectedPhonebookEntry(entry: PhonebookEntry) {
        // Setting value must happen on the main thread, and observers then get the new entry.
        selectedEntry.value = entry
    }
}
