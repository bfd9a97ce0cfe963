/*
 * Robolectric tests for the web view modules, run against the stub server. Each test gives the
 * server data that turns on exactly one module and launches MainActivity for the logged-in user.
 * It then waits until the module's WebView exists and checks the navigation destination and what
 * the WebView was asked to load. The surveys case expects a URL for the user. The academy case has
 * no academy page on the server, so it expects the error snackbar and no load.
 */
package ch.garrenia.zeiterfassung.activities.main

import android.webkit.WebView
import android.widget.TextView
import ch.garrenia.zeiterfassung.R
import ch.garrenia.zeiterfassung.app
import ch.garrenia.zeiterfassung.launchMainActivity
import ch.garrenia.zeiterfassung.startServer
import ch.garrenia.zeiterfassung.userJson
import ch.garrenia.zeiterfassung.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewModuleFragmentTest {
    /** The server's data with only this module on and these web module pages. */
    private fun data(module: String, webModules: String) = """
        {"clientConfig": {"modules": {"$module": true}}, "webModules": {$webModules}, "users": [${userJson(1, "token-1")}]}
    """

    /** MainActivity of the logged-in user; it starts on the only module that is on. */
    private fun launch(dataJson: String, test: (MainActivity, WebView, String) -> Unit) = startServer(dataJson).use { server ->
        val activity = launchMainActivity(server)
        // waitFor retries until findViewById returns non-null, because the WebView exists only
        // once the start destination's fragment has built its view.
        test(activity, waitFor { activity.findViewById<WebView>(R.id.web_view_module_web_view) }, server.baseUrl)
    }

    @Test
    fun surveysLoadTheUrlTheServerGivesForTheUser() = launch(data("surveysWV", """"surveys": {"title": "Surveys 2026"}""")) { activity, webView, baseUrl ->
        assertEquals(R.id.main_surveys_wv_start_fragment, activity.navController.currentDestination?.id)
        // The expected path ends in 1, the first argument given to userJson. waitFor is needed
        // because the URL is fetched from the server before the WebView loads it.
        assertEquals("${baseUrl}web/surveys/1", waitFor { shadowOf(webView).lastLoadedUrl })
    }

    @Test
    fun academyWithoutPageOnTheServerShowsTheSnackbar() = launch(data("academyWV", """"surveys": {"title": "Surveys 2026"}""")) { activity, webView, _ ->
        assertEquals(R.id.main_academy_wv_start_fragment, activity.navController.currentDestination?.id)
        val snackbar = waitFor { activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) }
        assertEquals(app.getString(R.string.academy_wv_start_error_load_url), snackbar.text.toString())
        // Null means loadUrl was never called on the WebView.
        assertNull(shadowOf(webView).lastLoadedUrl)
    }
}
