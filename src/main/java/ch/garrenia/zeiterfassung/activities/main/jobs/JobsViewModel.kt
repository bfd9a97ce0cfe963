/*
 * Holds one LiveData value, the id the job list selects and the details screen reads; it has no
 * value until the list sets one.
 */
package ch.garrenia.zeiterfassung.activities.main.jobs

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Shared by the jobs module's screens (scoped to main_nav_graph_jobs): the job the list selected
 * for the details screen.
 */
class JobsViewModel : ViewModel() {
    val selectedJobId = MutableLiveData<Long?>()
}
