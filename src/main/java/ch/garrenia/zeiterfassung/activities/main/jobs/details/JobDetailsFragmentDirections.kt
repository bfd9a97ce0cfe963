/*
 * Builds the argument-free NavDirections with which the job details screen moves on to the
 * application form.
 */
package ch.garrenia.zeiterfassung.activities.main.jobs.details

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import ch.garrenia.zeiterfassung.R

class JobDetailsFragmentDirections private constructor() {
  companion object {
    /** Opens the application form for the job selected in JobsViewModel. */
    fun actionShowJobApplicationForm(): NavDirections =
        ActionOnlyNavDirections(R.id.action_show_job_application_form)
  }
}
