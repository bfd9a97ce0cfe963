/*
 * Plain holder of two LiveData values that MainActivity and its fragments observe and set; both
 * start with no value until someone sets them.
 */
package ch.garrenia.zeiterfassung.activities.main

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import ch.garrenia.zeiterfassung.data.Modules

/**
 * State MainActivity shares with its screens: which modules are visible and whether a user is
 * logged in.
 */
class MainViewModel : ViewModel() {
    val moduleVisibilities = MutableLiveData<Modules>()
    val isLoggedIn = MutableLiveData<Boolean>()
}
