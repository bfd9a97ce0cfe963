/*
 * Shows the details of the job selected in the jobs view model. When a job id is observed, the
 * HTML is fetched on the IO dispatcher, wrapped with the local CSS on the Default dispatcher and
 * loaded into a WebView with JavaScript enabled. A loading screen covers the view from its
 * creation until loading ends. Failures show a snackbar, or log the user out if the user is
 * deactivated. The WebView follows the fragment's resume, pause and view destruction, and the
 * apply button opens the application form once per resume.
 */
package ch.garrenia.zeiterfassung.activities.main.jobs.details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button

import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.navGraphViewModels

import ch.garrenia.zeiterfassung.R
import ch.garrenia.zeiterfassung.activities.main.MainActivityFragment
import ch.garrenia.zeiterfassung.activities.main.jobs.JobsViewModel
import ch.garrenia.zeiterfassung.databinding.FragmentJobDetailsBinding
import ch.garrenia.zeiterfassung.exceptions.UserDeactivatedException

import com.google.android.material.snackbar.Snackbar
import com.squareup.moshi.JsonDataException

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import timber.log.Timber

class JobDetailsFragment : MainActivityFragment() {

    /**
     * Null outside the view's lifetime; each access uses safe calls, so coroutine work that
     * finishes after onDestroyView touches no view.
     */
    private var binding: FragmentJobDetailsBinding? = null

    /**
     * Scoped to the jobs navigation graph, so a job selected on another screen of that graph is
     * seen here.
     */
    private val jobsViewModel: JobsViewModel by navGraphViewModels(R.id.main_nav_graph_jobs)

    /**
     * Starts false, so clicks before the first onResume are dropped.
     */
    private var allowClick = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentJobDetailsBinding.inflate(inflater, container, false).also {
            setupWebView(it.jobDetailsWebview)
            setupApplyButton(it.jobDetailsApplyButton)
        }
        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Stays visible until setupContent has loaded the content into the WebView or failed.
        mainActivity?.setLoadingScreenVisibility(true)
        // Null ids are skipped. Each new non-null id launches another load that replaces the
        // WebView content.
        jobsViewModel.selectedJobId.observe(viewLifecycleOwner) {
            it?.let { contentId -> setupContent(contentId) }
        }
    }

    override fun onResume() {
        super.onResume()
        binding?.jobDetailsWebview?.onResume()
        allowClick = true
    }

    override fun onPause() {
        binding?.jobDetailsWebview?.onPause()
        super.onPause()
    }

    override fun onDestroyView() {
        // The WebView reference is taken first so the binding can be cleared before the view is
        // destroyed.
        val webView = binding?.jobDetailsWebview
        binding = null
        webView?.destroy()
        super.onDestroyView()
    }

    private fun setupWebView(webView: WebView) {
        webView.settings.javaScriptEnabled = true
    }

    /**
     * Runs in the view lifecycle scope, so the load is cancelled when the view is destroyed.
     */
    private fun setupContent(contentId: Long) = viewLifecycleOwner.lifecycleScope.launchWhenCreated {
        mainActivity?.updateBadgesAsync()
        // A null result means loadContent has already handled the failure, so only the loading
        // screen is hidden and the WebView stays unchanged.
        val contentString = loadContent(contentId) ?: run {
            mainActivity?.setLoadingScreenVisibility(false)
            return@launchWhenCreated
        }
        // The base URL lets relative links and resources in the job HTML resolve, and the history
        // URL is left empty.
        binding?.jobDetailsWebview?.loadDataWithBaseURL(
            requireBaseUrl(),
            contentString,
            "text/html",
            "UTF-8",
            ""
        )
        mainActivity?.setLoadingScreenVisibility(false)
    }

    /**
     * Returns null on an I/O error, a JSON mismatch, a deactivated user, or a missing result. The
     * first two errors and the missing result also show a snackbar while the binding still exists.
     */
    private suspend fun loadContent(contentId: Long): String? {
        val contentHtml = try {
            withContext(Dispatchers.IO) {
                intranetApplication?.repositoryManager?.loadJobDetailsRemote(contentId)
            }
        } catch (e: IOException) {
            // Logging happens only when a Timber tree is planted.
            if (Timber.treeCount > 0) {
                Timber.e(e, "couldn't load jobs content.")
            }
            binding?.let {
                withContext(Dispatchers.Main) {
                    Snackbar.make(
                        it.root,
                        getString(R.string.jobs_details_error_load_content),
                        Snackbar.LENGTH_LONG
                    ).show()
                }
            }
            return null
        } catch (e: JsonDataException) {
            if (Timber.treeCount > 0) {
                Timber.e(e, "couldn't load jobs content.")
            }
            binding?.let {
                withContext(Dispatchers.Main) {
                    Snackbar.make(
                        it.root,
                        getString(R.string.jobs_details_error_load_content),
                        Snackbar.LENGTH_LONG
                    ).show()
                }
            }
            return null
        } catch (e: UserDeactivatedException) {
            if (Timber.treeCount > 0) {
                Timber.i(e, "user deactivated")
            }
            // A deactivated user gets no snackbar, only a logout.
            mainActivity?.logout()
            return null
        }
        // Null also results when the application or its repository manager is absent, because the
        // safe-call chain then yields null.
        if (contentHtml == null) {
            if (Timber.treeCount > 0) {
                Timber.e("couldn't load jobs content.")
            }
            binding?.let {
                withContext(Dispatchers.Main) {
                    Snackbar.make(
                        it.root,
                        getString(R.string.jobs_details_error_load_content),
                        Snackbar.LENGTH_LONG
                    ).show()
                }
            }
            return null

        }
        return withContext(Dispatchers.Default) {
            completeHtml(contentHtml)
        }
    }

    /**
     * Inserts the content without escaping. For example, "<p>Hi</p>" becomes a UTF-8 document
     * whose head styles with the default_local_css string and whose body is " <p>Hi</p>".
     */
    fun completeHtml(contentHtml: String): String {
        val localCss = getString(R.string.default_local_css)
        return "<!DOCTYPE html>" +
                " <html>" +
                " <head>" +
                " <meta charset=\"UTF-8\" />" +
                " <style> $localCss</style>" +
                " </head>" +
                " <body> $contentHtml</body> " +
                "</html> "
    }

    private fun setupApplyButton(button: Button) {
        // Visibility is decided once, when the view is created.
        button.visibility = if (shouldApplyButtonBeVisible()) View.VISIBLE else View.GONE
        button.setOnClickListener {
            if (Timber.treeCount > 0) {
                Timber.v("jobDetailsApplyButton clicked. allowClick: $allowClick")
            }
            // ignore repeated clicks until the fragment is resumed again
            if (!allowClick) return@setOnClickListener
            allowClick = false
            findNavController().navigate(
                JobDetailsFragmentDirections.actionShowJobApplicationForm()
            )
        }
    }

    /**
     * The button shows only when the resource flag is true and the configured customer base URL
     * equals the default one. A missing repository manager gives null, which never equals that
     * string, so the button is hidden.
     */
    private fun shouldApplyButtonBeVisible(): Boolean {
        val baseUrlCustomerConfig =
            intranetApplication?.repositoryManager?.baseUrlCustomer
        return resources.getBoolean(R.bool.jobs_apply_button_visible) &&
                getString(R.string.base_url_default_customer) == baseUrlCustomerConfig
    }
}
