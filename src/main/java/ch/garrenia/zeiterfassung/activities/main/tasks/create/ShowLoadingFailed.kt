/*
 * Reports that loading a form element failed by showing a snackbar with that element's error
 * message, except for customers.
 */
package ch.garrenia.zeiterfassung.activities.main.tasks.create

import ch.garrenia.zeiterfassung.activities.main.tasks.create.TaskFormFragment.ElementTypes
import com.google.android.material.snackbar.Snackbar

internal fun TaskFormFragment.showLoadingFailed(element: ElementTypes) {
    // For customers, the customer field is hidden instead. For other elements, no snackbar appears
    // when binding is null.
    if (element != ElementTypes.CUSTOMERS) binding?.let {
        Snackbar.make(
            it.root,
            element.errorMessage,
            Snackbar.LENGTH_SHORT
        ).show()
    } else setCustomersVisible(false)
}
