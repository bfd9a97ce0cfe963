/*
 * Shows the form for a new task and gives its helpers the view binding, a message for a failed
 * send, and control over whether the customers field is visible. The binding exists only between
 * onCreateView and onDestroyView. Every use goes through a null check, so a call while there is no
 * view does nothing.
 */
package ch.garrenia.zeiterfassung.activities.main.tasks.create

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.core.view.isVisible
import ch.garrenia.zeiterfassung.R
import ch.garrenia.zeiterfassung.activities.main.MainActivityFragment
import ch.garrenia.zeiterfassung.databinding.FragmentTaskFormBinding
import com.google.android.material.snackbar.Snackbar

/**
 * The form for a new task: what its helpers (requestNewTask, showLoadingFailed, notifySendFailure)
 * call.
 */
class TaskFormFragment : MainActivityFragment() {
    /** The elements the form loads, with the message shown when one can't be loaded. */
    enum class ElementTypes(@StringRes val errorMessage: Int) {
        /**
         * Each constant holds the string resource that is shown when that element fails to load.
         */
        CATEGORIES(R.string.task_form_error_load_categories),
        CUSTOMERS(R.string.task_form_error_load_customers),
        ASSIGNEES(R.string.task_form_error_load_assignees)
    }

    /**
     * Helpers can read it to fill in the form, but only this class sets it. It is cleared in
     * onDestroyView so the fragment does not keep the old view hierarchy.
     */
    var binding: FragmentTaskFormBinding? = null
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentTaskFormBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    /** Tells the user the task wasn't sent and lets them send it again. */
    fun sendFailed() {
        binding?.let {
            Snackbar.make(it.root, R.string.task_form_error_send, Snackbar.LENGTH_LONG).show()
            // Enables the submit button again so the user can send the task once more.
            it.taskFormSubmitButton.isEnabled = true
        }
    }

    fun setCustomersVisible(isVisible: Boolean) {
        // isVisible = false sets the view to GONE, so the layout closes the gap it leaves.
        binding?.taskFormCustomersLayout?.isVisible = isVisible
    }
}
