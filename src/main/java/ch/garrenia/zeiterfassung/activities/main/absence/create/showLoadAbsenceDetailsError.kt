/*
 * Shows a short Snackbar on the absence create screen's root view, saying that the absence's
 * details could not be loaded.
 */
package ch.garrenia.zeiterfassung.activities.main.absence.create

import ch.garrenia.zeiterfassung.R
import ch.garrenia.zeiterfassung.databinding.FragmentAbsenceCreateBinding
import com.google.android.material.snackbar.Snackbar

/**
 * Shows the message only; no button or progress state is reset by this function.
 */
fun showLoadAbsenceDetailsError(binding: FragmentAbsenceCreateBinding) {
    Snackbar.make(
        binding.root,
        R.string.absence_create_error_load_absence_details,
        Snackbar.LENGTH_SHORT
    ).show()
}
