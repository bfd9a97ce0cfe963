/*
 * Tells the user an absence delete failed and puts the delete button back into its idle state, so
 * the create screen stays usable.
 */
package ch.garrenia.zeiterfassung.activities.main.absence.create

import ch.garrenia.zeiterfassung.R
import ch.garrenia.zeiterfassung.databinding.FragmentAbsenceCreateBinding
import com.github.razir.progressbutton.hideProgress
import com.google.android.material.snackbar.Snackbar

fun showDeleteAbsenceError(binding: FragmentAbsenceCreateBinding) {
    Snackbar.make(binding.root, R.string.absence_create_error_delete_absence, Snackbar.LENGTH_SHORT)
        .show()
    // Undo the delete button's in-progress state, restoring its label and enabling it, so another
    // delete can be tried.
    binding.absenceCreateDeleteButton.isEnabled = true
    // hideProgress replaces the button's progress indicator with the given text resource.
    binding.absenceCreateDeleteButton.hideProgress(R.string.general_delete_button)
}
