/*
 * Checks the job details screen end to end under Robolectric. Each test starts a server from the
 * JSON in data and launches MainActivity logged in as user 1. openJob then puts a job id into the
 * JobsViewModel scoped to the jobs navigation graph and navigates to the details destination. The
 * first test checks the HTML the WebView receives and that the apply button leads to the
 * application form. The second changes the stored customer first, so the apply button is hidden,
 * and asks for an id the server does not have.
 */
package ch.garrenia.zeiterfassung.activities.main.jobs

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import ch.garrenia.zeiterfassung.R
import ch.garrenia.zeiterfassung.activities.main.MainActivity
import ch.garrenia.zeiterfassung.activities.main.jobs.details.JobDetailsFragment
import ch.garrenia.zeiterfassung.app
import ch.garrenia.zeiterfassung.databinding.FragmentJobDetailsBinding
import ch.garrenia.zeiterfassung.launchMainActivity
import ch.garrenia.zeiterfassung.repository.RepositoryManager
import ch.garrenia.zeiterfassung.startServer
import ch.garrenia.zeiterfassung.userJson
import ch.garrenia.zeiterfassung.waitFor
import ch.garrenia.zeiterfassung.waitUntil
import intranet.stub.IntranetStubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JobDetailsFragmentTest {
    /**
     * Server content: only the jobs module is enabled and a single job with id 7 exists, so any
     * other id is unknown to the server.
     */
    private val data = """
        {"clientConfig": {"modules": {"jobs": true}}, "users": [${userJson(1, "token-1")}],
         "jobs": [{"id": 7, "title": "Gardener", "content": "<p>We are hiring</p>"}]}
    """


    /**
     * Logged in with only jobs on, so MainActivity starts on the job list (a placeholder); selects
     * the job as the list would and opens the details.
     */
    private fun openJob(server: IntranetStubServer, jobId: Long): Pair<MainActivity, FragmentJobDetailsBinding> {
        val activity = launchMainActivity(server)
        val navController = activity.navController
        // Waiting for the list destination ensures the jobs graph is on the back stack, which
        // getBackStackEntry on the next line requires.
        waitUntil { navController.currentDestination?.id == R.id.main_jobs_job_list_fragment }
        // The ViewModel comes from the graph's back stack entry, so the details fragment can read
        // the same selection; the id has to be set before navigating so the fragment finds it when
        // it starts.
        ViewModelProvider(navController.getBackStackEntry(R.id.main_nav_graph_jobs))[JobsViewModel::class.java].selectedJobId.value = jobId
        navController.navigate(R.id.main_jobs_job_details_fragment)
        // Navigation commits the fragment asynchronously, so waitFor polls until a
        // JobDetailsFragment exists in the nav host and has created its view, which bind needs.
        val fragment = waitFor {
            activity.supportFragmentManager.findFragmentById(R.id.main_nav_host)?.childFragmentManager?.fragments
                ?.firstOrNull { it is JobDetailsFragment && it.view != null }
        }
        return activity to FragmentJobDetailsBinding.bind(fragment.requireView())
    }

    @Test
    fun selectedJobShowsItsHtmlWithTheLocalCssAndApplyOpensTheForm() {
        startServer(data).use { server ->
            val (activity, binding) = openJob(server, 7)

            // The page is loaded asynchronously, so the test polls the WebView shadow until
            // loadDataWithBaseURL has been called.
            val page = waitFor { shadowOf(binding.jobDetailsWebview).lastLoadDataWithBaseURL }
            assertEquals(server.baseUrl, page.baseUrl)
            // The page must embed the app's local CSS string inside a style tag and the job
            // content inside the body, each after exactly one space, for these substring checks to
            // match.
            assertTrue(page.data.contains("<style> ${activity.getString(R.string.default_local_css)}</style>"))
            assertTrue(page.data.contains("<body> <p>We are hiring</p></body>"))

            assertEquals(View.VISIBLE, binding.jobDetailsApplyButton.visibility)
            binding.jobDetailsApplyButton.performClick()
            waitUntil { activity.navController.currentDestination?.id == R.id.main_jobs_job_application_form_fragment }
        }
    }

    @Test
    fun otherCustomerHidesApplyAndUnknownJobShowsTheSnackbar() {
        startServer(data).use { server ->
            app.getSharedPreferences(RepositoryManager.PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(RepositoryManager.KEY_BASE_URL_CUSTOMER, "other").commit()
            // commit writes synchronously, so updateBaseUrlCustomer can read the changed customer
            // before openJob launches the activity.
            app.repositoryManager.updateBaseUrlCustomer()
            // Id 8 is not in the server data, so loading the details fails.
            val (activity, binding) = openJob(server, 8)

            assertEquals(View.GONE, binding.jobDetailsApplyButton.visibility)
            val snackbar = waitFor { activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) }
            assertEquals(activity.getString(R.string.jobs_details_error_load_content), snackbar.text.toString())
            // After the failure the activity's loading screen has to be hidden again; the test
            // waits for that instead of checking once.
            waitUntil { activity.binding.mainContent.mainLoadingScreen.root.visibility == View.GONE }
        }
    }
}
