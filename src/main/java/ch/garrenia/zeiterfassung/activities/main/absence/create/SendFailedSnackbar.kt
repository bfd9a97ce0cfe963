/*
 * Reports a failed absence submission by showing the message in a long Snackbar on the create
 * screen. It then re-enables the submit button and replaces its progress indicator with the submit
 * label.
 */
package ch.garrenia.zeiterfassung.activities.main.absence.create

import ch.garrenia.zeiterfassung.R
import ch.garrenia.zeiterfassung.databinding.FragmentAbsenceCreateBinding

import com.github.razir.progressbutton.hideProgress
import com.google.android.material.snackbar.Snackbar

class SendFailedSnackbar(
    private val binding: FragmentAbsenceCreateBinding,
    private val message: String
) {
    /**
     * This touches views, so it must run on the main thread.
     */
    suspend operator fun invoke() {
        Snackbar.make(
            binding.root,
            message,
            Snackbar.LENGTH_LONG
        ).show()

        binding.absenceCreateSubmitButton.isEnabled = true
        binding.absenceCreateSubmitButton.hideProgress(
            R.string.general_submit_button
        )
    }
}
