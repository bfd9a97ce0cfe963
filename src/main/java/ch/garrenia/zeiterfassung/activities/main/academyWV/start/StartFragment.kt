/*
 * Configures the shared web-view module fragment for the ACADEMY module and handles a failed load
 * by logging the exception and showing a long snackbar.
 */
package ch.garrenia.zeiterfassung.activities.main.academyWV.start

import androidx.lifecycle.lifecycleScope
import ch.garrenia.zeiterfassung.R
import ch.garrenia.zeiterfassung.activities.main.WebViewModuleFragment
import com.google.android.material.snackbar.Snackbar
import timber.log.Timber

class StartFragment : WebViewModuleFragment(WebViewModuleFragment.WebViewModule.ACADEMY) {

    override fun failedToLoad(e: Exception) {
        if (Timber.treeCount > 0) Timber.e(e, "couldn't load academy url.")
        // Runs once the lifecycle is at least CREATED; if binding is null by then, no snackbar
        // appears.
        lifecycleScope.launchWhenCreated {
            binding?.let { binding ->
                Snackbar.make(
                    binding.root,
                    R.string.academy_wv_start_error_load_url,
                    Snackbar.LENGTH_LONG
                ).show()
            }
        }
    }

}
