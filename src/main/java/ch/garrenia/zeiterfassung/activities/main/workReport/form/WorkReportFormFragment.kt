/*
 * Hosts the work report form in an empty FrameLayout and reports load failures. The three public
 * reporters only choose the message. failedToLoad writes a warning to the log and shows a
 * snackbar.
 */
package ch.garrenia.zeiterfassung.activities.main.workReport.form

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.StringRes
import ch.garrenia.zeiterfassung.R
import ch.garrenia.zeiterfassung.activities.main.MainActivityFragment
import com.google.android.material.snackbar.Snackbar
import timber.log.Timber

/**
 * The work report form: the load failures its reporters pass on, each logged (with its exception,
 * if any) and shown to the user.
 */
class WorkReportFormFragment : MainActivityFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context)

    fun failedToLoadAssignees(e: Exception? = null) = failedToLoad(R.string.work_report_form_error_load_assignees, e)

    fun failedToLoadSelections(e: Exception? = null) = failedToLoad(R.string.work_report_form_error_load_selections, e)

    fun failedToLoadWorkReport(e: Exception? = null) = failedToLoad(R.string.work_report_form_error_load_work_report, e)

    private fun failedToLoad(@StringRes message: Int, e: Exception?) {
        // Logs even when e is null, since Timber accepts a null throwable. getString needs the
        // fragment to be attached to a context.
        Timber.w(e, "work report form: %s", getString(message))
        // When there is no view, for example after onDestroyView, only the log line is written.
        view?.let { Snackbar.make(it, message, Snackbar.LENGTH_LONG).show() }
    }
}
