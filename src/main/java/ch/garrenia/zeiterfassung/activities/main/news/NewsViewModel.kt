/*
 * Shared state of the news screens: a LiveData id that has no value until one is selected, and a
 * plain flag that starts false and cannot be observed.
 */
package ch.garrenia.zeiterfassung.activities.main.news

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * State of the news graph (navGraphViewModels): the news the detail shows, and whether the list
 * was started from a notification.
 */
class NewsViewModel : ViewModel() {
    val selectedNewsId = MutableLiveData<Long?>()
    var isNotificationStart = false
}
