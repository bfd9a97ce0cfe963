/*
 * Hosts the survey module in the shared web view fragment and tells the user with a short snackbar
 * when the survey URL fails to load.
 */
package ch.garrenia.zeiterfassung.activities.main.surveysWV.start

import androidx.lifecycle.lifecycleScope
import ch.garrenia.zeiterfassung.R
import ch.garrenia.zeiterfassung.activities.main.WebViewModuleFragment
import com.google.android.material.snackbar.Snackbar
import timber.log.Timber

class StartFragment : WebViewModuleFragment(WebViewModuleFragment.WebViewModule.SURVEY) {

    override fun failedToLoad(e: Exception) {
        if (Timber.treeCount > 0) Timber.e(e, "couldn't load surveys url.")
        // Waits until the lifecycle reaches at least CREATED; if binding is still null then, no
        // snackbar is shown.
        lifecycleScope.launchWhenCreated {
            binding?.let { Snackbar.make(it.root, R.string.surveys_wv_start_error_load_url, Snackbar.LENGTH_SHORT).show() }
        }
    }

}
