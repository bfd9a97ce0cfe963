/*
 * The view is inflated into binding, which is cleared in onDestroyView. onViewCreated enables
 * JavaScript, keeps navigation inside the WebView, then starts loadUrl in the view lifecycle
 * scope. loadUrl asks RepositoryManager for the module's URL and hands network and JSON errors to
 * failedToLoad. It logs the user out on UserDeactivatedException, and otherwise loads the URL into
 * the WebView.
 */
package ch.garrenia.zeiterfassung.activities.main

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebViewClient
import androidx.lifecycle.lifecycleScope
import ch.garrenia.zeiterfassung.databinding.FragmentWebViewModuleBinding
import ch.garrenia.zeiterfassung.exceptions.UserDeactivatedException
import com.squareup.moshi.JsonDataException
import java.io.IOException
import kotlinx.coroutines.launch

/**
 * A module that is a web page: asks the server for the module's URL for the logged-in user and
 * loads it in the WebView. Subclasses report a failed load (failedToLoad).
 */
abstract class WebViewModuleFragment(private val module: WebViewModule) : MainActivityFragment() {

    /**
     * Chooses which RepositoryManager call loadUrl makes.
     */
    enum class WebViewModule { ACADEMY, SURVEY }

    /**
     * Non-null only between onCreateView and onDestroyView; later code reaches it with ?. so a
     * result arriving without a view changes nothing.
     */
    protected var binding: FragmentWebViewModuleBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentWebViewModuleBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding?.webViewModuleWebView?.run {
            settings.javaScriptEnabled = true
            // links open inside the module, not in a browser
            webViewClient = WebViewClient()
        }
        loadUrl()
    }

    override fun onDestroyView() {
        // Dropping the binding before super lets the fragment hold no views while it stays on the
        // back stack.
        binding = null
        super.onDestroyView()
    }

    protected abstract fun failedToLoad(e: Exception)

    /**
     * Launched in the view's lifecycle scope, so the request is cancelled when the view is
     * destroyed. It returns without loading when the fragment is not attached to an
     * IntranetApplication. Exceptions other than the three caught below are not handled here.
     */
    private fun loadUrl() = viewLifecycleOwner.lifecycleScope.launch {
        val repositoryManager = intranetApplication?.repositoryManager ?: return@launch
        val url = try {
            when (module) {
                WebViewModule.ACADEMY -> repositoryManager.loadAcademyUrlRemote()
                WebViewModule.SURVEY -> repositoryManager.loadSurveysUrlRemote()
            }
        } catch (e: IOException) {
            failedToLoad(e)
            return@launch
        } catch (e: JsonDataException) {
            failedToLoad(e)
            return@launch
        } catch (e: UserDeactivatedException) {
            // A deactivated user is logged out instead of being shown a load error.
            mainActivity?.logout()
            return@launch
        }
        binding?.webViewModuleWebView?.loadUrl(url)
    }
}
