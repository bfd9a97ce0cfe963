/*
 * Shows one news item, switching between its HTML body in a WebView and a list of its attached
 * documents. The selected news id from the shared NewsViewModel drives setupContent, which fetches
 * the detail off the main thread, wraps the body in a full page with local CSS and refills the
 * list that backs the RecyclerView adapter. The menu and the Back button toggle the two views, and
 * isNewsVisible records which one is shown. Tapping a document downloads it into a file, exposes
 * it through a FileProvider URI and hands it to an external app. That file is kept in
 * temporaryFile until the next resume, onDestroy or a newer download deletes it, and
 * documentClickable blocks further taps until an attempt ends.
 */
package ch.garrenia.zeiterfassung.activities.main.news.detail

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.core.content.FileProvider
import androidx.core.view.MenuProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.navigation.navGraphViewModels
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import ch.garrenia.zeiterfassung.R
import ch.garrenia.zeiterfassung.activities.main.MainActivityFragment
import ch.garrenia.zeiterfassung.activities.main.news.NewsViewModel
import ch.garrenia.zeiterfassung.data.NewsDetail
import ch.garrenia.zeiterfassung.data.NewsDocument
import ch.garrenia.zeiterfassung.databinding.FragmentNewsDetailBinding
import ch.garrenia.zeiterfassung.exceptions.UserDeactivatedException
import ch.garrenia.zeiterfassung.extensions.safeViewLifecycleOwner
import ch.garrenia.zeiterfassung.helper.DocumentsIntentHelper
import com.google.android.material.snackbar.Snackbar
import com.squareup.moshi.JsonDataException
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

class NewsDetailFragment : MainActivityFragment() {

    /**
     * Scoped to the news navigation graph, so every fragment using that scope gets the same
     * instance; its selectedNewsId decides which news this screen loads.
     */
    private val newsViewModel: NewsViewModel by navGraphViewModels(R.id.main_nav_graph_news)
    /**
     * Passed to the adapter and refilled in place rather than replaced; onDocumentClicked resolves
     * a tapped index against it.
     */
    private val documents = mutableListOf<NewsDocument>()

    private var adapter: NewsDocumentListAdapter? = null
    private var binding: FragmentNewsDetailBinding? = null
    /**
     * Last downloaded document, kept so it can be removed after the external viewer returns
     * (onResume), on destroy, or when a newer download replaces it.
     */
    private var temporaryFile: File? = null
    private var onBackPressedCallback: OnBackPressedCallback? = null
    /**
     * True while the WebView is shown, false while the document list is shown; it drives both the
     * menu items and whether the Back callback is enabled.
     */
    private var isNewsVisible = true
    /**
     * False until the first onResume and while a document is being opened, so repeated taps cannot
     * start parallel downloads; failures and the next resume set it back to true.
     */
    private var documentClickable = false
    /**
     * Set by setupContent only when the loaded news has documents; when false, onCreateMenu adds
     * nothing.
     */
    private var showMenu = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered disabled because isNewsVisible starts true; openDocumentsList enables it
        // while the list is shown, so Back switches back to the news instead of leaving the
        // screen.
        onBackPressedCallback = requireActivity().onBackPressedDispatcher.addCallback(this, !isNewsVisible) {
            openDocumentsList()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A new binding is created for each view, and the WebView and RecyclerView are configured
        // before the root is returned.
        binding = FragmentNewsDetailBinding.inflate(inflater, container, false).apply {
            setupWebView(newsDetailWebView)
            setupRecyclerView(newsDetailDocumentListRecyclerView)
        }

        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tied to the view lifecycle with RESUMED, so the menu items exist only while this screen
        // is resumed and go away with its view.
        activity?.addMenuProvider(NewsMenuProvider(), viewLifecycleOwner, Lifecycle.State.RESUMED)

        // The loading screen stays up until setupContent has displayed the news or failed to load it.
        mainActivity?.setLoadingScreenVisibility(true)
        // The observer receives the current value on start and then each change; a null id is
        // ignored and leaves the loading screen as it is.
        newsViewModel.selectedNewsId.observe(viewLifecycleOwner) { selectedNewsId ->
            selectedNewsId?.let { setupContent(it) }
        }
    }

    override fun onResume() {
        super.onResume()
        // WebView pause and resume follow the fragment so page timers and scripts stop while the
        // screen is not in front.
        binding?.newsDetailWebView?.onResume()

        mainActivity?.setActionBarTitle(getString(R.string.news_detail_title))

        try {
            // Coming back from the external viewer resumes this fragment, so the previously opened
            // file is no longer needed here; a SecurityException only gets logged.
            temporaryFile?.delete()
        } catch (e: SecurityException) {
            if (Timber.treeCount > 0) Timber.w(e, "couldn't delete file")
        }
        temporaryFile = null

        documentClickable = true
    }

    override fun onPause() {
        binding?.newsDetailWebView?.onPause()
        super.onPause()
    }

    override fun onDestroyView() {
        // The WebView is captured before the binding is cleared so it can still be destroyed; a
        // null binding makes coroutines that outlive the view skip their UI work.
        val web = binding?.newsDetailWebView
        binding = null
        web?.destroy()
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Final cleanup for a file downloaded since the last resume, for example when the fragment
        // is destroyed while the viewer is open.
        try {
            temporaryFile?.delete()
        } catch (e: SecurityException) {
            if (Timber.treeCount > 0) Timber.w(e, "couldn't delete file")
        }
        temporaryFile = null
        super.onDestroy()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(webView: WebView) {
        webView.settings.apply {
            // JavaScript may open windows on its own, which routes window.open calls into
            // onCreateWindow below.
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                // Only non-dialog windows opened without a user gesture are handled: an off-screen
                // WebView is handed back to the caller, and any URL it tries to load is passed to
                // an external app instead. Every other request falls through to the default
                // handler.
                if (!isDialog && !isUserGesture) {
                    val webViewNewWindow = WebView(requireContext()).apply {
                        // links of the new window are handed over to an external app
                        webViewClient = object : WebViewClient() {
                            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                                request?.url?.let { startActivity(DocumentsIntentHelper.createUrlIntent(it)) }
                                return true
                            }
                        }
                    }
                    // The transport carried in resultMsg is how the new WebView is returned;
                    // sending the message completes the handshake, and returning true reports that
                    // a window was created.
                    val transport = resultMsg?.obj as WebView.WebViewTransport?
                    transport?.webView = webViewNewWindow
                    resultMsg?.sendToTarget()
                    return true
                }
                return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
            }
        }
    }

    private fun setupRecyclerView(recyclerView: RecyclerView) {
        // The adapter reports the tapped position, which onDocumentClicked checks against
        // documents.
        this.adapter = NewsDocumentListAdapter(documents) { index -> onDocumentClicked(index) }
        recyclerView.apply {
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
            adapter = this@NewsDetailFragment.adapter
        }
    }

    /**
     * Sets up the content for the view and its components. Gets called every time the
     * selected news id changes.
     *
     * @param newsId Id of the news.
     */
    private fun setupContent(newsId: Long) = viewLifecycleOwner.lifecycleScope.launchWhenCreated {
        mainActivity?.updateBadgesAsync()

        // loadContent has already logged and shown any error, so on null only the loading screen
        // is hidden and the remaining setup is skipped.
        val newsDetail = loadContent(newsId) ?: run {
            mainActivity?.setLoadingScreenVisibility(false)
            return@launchWhenCreated
        }

        // Relative URLs in the news body resolve against the base URL; the empty last argument is
        // the history URL.
        binding?.newsDetailWebView?.loadDataWithBaseURL(
                requireBaseUrl(),
                completeHtml(newsDetail.htmlBody),
                "text/html", "UTF-8", "")

        documents.clear()
        documents.addAll(newsDetail.documents)
        if (adapter != null) {
            // The refresh is posted to the RecyclerView's queue so it runs on the main thread
            // after the current work, with the list already refilled.
            binding?.newsDetailDocumentListRecyclerView?.post {
                adapter?.notifyDataSetChanged()
            }
        }

        // invalidateOptionsMenu makes onCreateMenu run again with the new showMenu value.
        showMenu = newsDetail.documents.isNotEmpty()
        activity?.invalidateOptionsMenu()

        mainActivity?.setLoadingScreenVisibility(false)
    }

    /**
     * Fetches the news detail on the IO dispatcher and returns null on any failure. IO and JSON
     * errors, and a null result (also when the application or its repository manager is missing),
     * are logged and shown as a Snackbar while a view exists. A deactivated user is logged out
     * without a Snackbar.
     */
    private suspend fun loadContent(contentId: Long): NewsDetail? {
        val content = try {
            withContext(Dispatchers.IO) {
                intranetApplication?.repositoryManager?.loadNewsContentRemote(contentId)
            }
        } catch (e: IOException) {
            if (Timber.treeCount > 0) Timber.e(e, "couldn't load news content.")
            binding?.let { binding ->
                withContext(Dispatchers.Main) {
                    Snackbar.make(binding.root, getString(R.string.news_detail_error_load_content), Snackbar.LENGTH_LONG).show()
                }
            }
            return null
        } catch (e: JsonDataException) {
            if (Timber.treeCount > 0) Timber.e(e, "couldn't load news content.")
            binding?.let { binding ->
                withContext(Dispatchers.Main) {
                    Snackbar.make(binding.root, getString(R.string.news_detail_error_load_content), Snackbar.LENGTH_LONG).show()
                }
            }
            return null
        } catch (e: UserDeactivatedException) {
            if (Timber.treeCount > 0) Timber.i(e, "user deactivated")
            mainActivity?.logout()
            return null
        }

        if (content == null) {
            if (Timber.treeCount > 0) Timber.e("couldn't load news content.")
            binding?.let { binding ->
                withContext(Dispatchers.Main) {
                    Snackbar.make(binding.root, getString(R.string.news_detail_error_load_content), Snackbar.LENGTH_LONG).show()
                }
            }
            return null
        }
        return content
    }

    /**
     * Formats the html content with some custom tags. Embeds the html code with the
     * html and body tags
     *
     * @param htmlBody The htmlBody to complete
     */
    private fun completeHtml(htmlBody: String): String {
        // For a body "<p>Hi</p>" the result is "<!DOCTYPE html> <html> <head> <meta
        // charset=\"UTF-8\" /> <style> …css… </style> </head> <body> <p>Hi</p></body> </html> ".
        // The body is inserted as it is, without escaping.
        val stringBuilder = StringBuilder()

        stringBuilder.append("<!DOCTYPE html> ")
                .append("<html> ")
                .append("<head> ")

        createHtmlHead(stringBuilder)

        stringBuilder.append("</head> ")
                .append("<body> ")
                .append(htmlBody)
                .append("</body> ")
                .append("</html> ")

        return stringBuilder.toString()
    }

    /**
     * Creates the head of the html document and sets the default configurations.
     *
     * @param stringBuilder StringBuilder that should be modified
     * @return The input stringBuilder
     */
    private fun createHtmlHead(stringBuilder: StringBuilder): StringBuilder {
        // The CSS text from resources is inserted inside the style tag as it is.
        stringBuilder.append("<meta charset=\"UTF-8\" /> ")
                .append("<style> ")
                .append(getString(R.string.default_local_css)) //Default css styles which can be changed in R.strings
                .append("</style> ")

        return stringBuilder
    }

    /**
     * Flips each view's visibility separately, so with exactly one of them visible the other
     * becomes visible; isNewsVisible is then read back from the WebView, the menu is rebuilt and
     * the Back callback follows.
     */
    private fun openDocumentsList() {
        binding?.let { binding ->
            binding.newsDetailWebView.visibility =
                    if (binding.newsDetailWebView.visibility == View.VISIBLE) View.GONE else View.VISIBLE

            binding.newsDetailDocumentListRecyclerView.visibility =
                    if (binding.newsDetailDocumentListRecyclerView.visibility == View.VISIBLE)
                        View.GONE
                    else
                        View.VISIBLE

            isNewsVisible = binding.newsDetailWebView.visibility == View.VISIBLE
        }
        activity?.invalidateOptionsMenu()

        onBackPressedCallback?.let { it.isEnabled = !isNewsVisible }
    }

    internal fun onDocumentClicked(index: Int) {
        if (!documentClickable) return

        documentClickable = false

        // Launched in the fragment's scope, not the view's, so the download can outlive the view;
        // each UI step therefore goes through nullable references.
        lifecycleScope.launchWhenCreated {
            mainActivity?.setLoadingScreenVisibility(true)

            // getOrNull keeps a stale index, for example after the list was refilled, from
            // throwing; that case is reported as a failed open.
            val document = documents.getOrNull(index)
            if (document == null) {
                if (Timber.treeCount > 0) Timber.e("index $index does not exist in list with size ${documents.size}")
                onDocumentFailedToOpen(false)
                return@launchWhenCreated
            }
            val mimeType = document.mimeType

            val createdFile = try {
                withContext(Dispatchers.IO) {
                    // Any previous file with the same name is replaced by an empty one, which the
                    // download then fills.
                    createFile(document.name, mimeType)
                }
            } catch (e: IOException) {
                if (Timber.treeCount > 0) Timber.e(e, "couldn't create temp File.")
                onDocumentFailedToOpen(false)
                return@launchWhenCreated
            } catch (e: SecurityException) {
                if (Timber.treeCount > 0) Timber.e(e, "couldn't create temp File.")
                onDocumentFailedToOpen(false)
                return@launchWhenCreated
            }

            // Null means no documents directory was available or the fragment has no context.
            if (createdFile == null) {
                if (Timber.treeCount > 0) Timber.e("couldn't create temp File.")
                onDocumentFailedToOpen(false)
                return@launchWhenCreated
            }

            val downloadedRetrofitFile = try {
                withContext(Dispatchers.IO) {
                    // The download target is createdFile; on an IO error or a null result it is
                    // deleted here, because temporaryFile does not point at it yet.
                    intranetApplication?.repositoryManager?.loadDocumentRemote(document.url, mimeType, createdFile)
                }
            } catch (e: IOException) {
                if (Timber.treeCount > 0) Timber.e(e, "couldn't load document.")
                try {
                    createdFile.delete()
                } catch (e: SecurityException) {
                    if (Timber.treeCount > 0) Timber.w(e, "couldn't delete file")
                }
                onDocumentFailedToOpen(false)
                return@launchWhenCreated
            } catch (e: UserDeactivatedException) {
                if (Timber.treeCount > 0) Timber.i(e, "user deactivated")
                mainActivity?.logout()
                return@launchWhenCreated
            }

            if (downloadedRetrofitFile == null) {
                if (Timber.treeCount > 0) Timber.e("couldn't load document.")
                try {
                    createdFile.delete()
                } catch (e: SecurityException) {
                    if (Timber.treeCount > 0) Timber.w(e, "couldn't delete file")
                }
                onDocumentFailedToOpen(false)
                return@launchWhenCreated
            }

            // Only one downloaded file is kept at a time, so the previous one is deleted before
            // the new one is recorded.
            temporaryFile?.let {
                try {
                    it.delete()
                } catch (e: SecurityException) {
                    if (Timber.treeCount > 0) Timber.w(e, "can't delete old file.")
                }
            }
            temporaryFile = downloadedRetrofitFile

            val fileUri = try {
                // The authority must match a FileProvider declared for the app; a file outside its
                // configured paths throws IllegalArgumentException. Passing true to
                // onDocumentFailedToOpen then removes the file, which temporaryFile already points
                // at.
                FileProvider.getUriForFile(requireContext(), "ch.garrenia.zeiterfassung.provider", downloadedRetrofitFile)
            } catch (e: IllegalArgumentException) {
                if (Timber.treeCount > 0) Timber.e(e, "couldn't create public Uri for file.")
                onDocumentFailedToOpen(true)
                return@launchWhenCreated
            }

            // HTML files are opened with the URL intent, and every other type with an intent
            // carrying the document's MIME type.
            val intent = if (mimeType == "text/html") {
                DocumentsIntentHelper.createUrlIntent(fileUri)
            } else {
                DocumentsIntentHelper.createIntentWithMimeType(fileUri, mimeType)
            }

            // Gives the receiving app read access to the content URI, which it could not open
            // otherwise.
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            if (intent.resolveActivity(requireContext().packageManager) != null) {
                try {
                    startActivity(intent)
                    // Taps stay blocked after a successful start; onResume enables them again when
                    // the user returns and removes the file.
                    mainActivity?.setLoadingScreenVisibility(false)
                } catch (e: ActivityNotFoundException) {
                    if (Timber.treeCount > 0) Timber.w(e, "couldn't open url $fileUri for mimeType $mimeType")
                    onDocumentFailedToOpen(true)
                }
            } else {
                if (Timber.treeCount > 0) Timber.w("couldn't open url $fileUri for mimeType $mimeType")
                onDocumentFailedToOpen(true)
            }
        }
    }

    /**
     * Creates an empty file in the app-specific documents directory.
     *
     * @param fileName The desired fileName of the file on the user's device
     * @param mimeType Used for the file extension if no fileName is given
     * @return The created file or null if the directory isn't available
     */
    @Throws(IOException::class, SecurityException::class)
    internal fun createFile(fileName: String?, mimeType: String): File? {
        // Separators in the name are percent-encoded, so "a/b.pdf" becomes "a%2Fb.pdf"; a blank
        // name with type "application/pdf" becomes the current millis plus ".pdf", such as
        // "12345.pdf".
        val localFileName = if (!fileName.isNullOrBlank()) {
            fileName.replace(File.separator, URLEncoder.encode(File.separator, "UTF-8"))
        } else {
            "${System.currentTimeMillis()}.${mimeType.split("/").last()}"
        }
        // getExternalFilesDir returns null when shared storage is not available.
        val directory = context?.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)

        if (directory != null) {
            val createdFile = File(directory, localFileName)
            // An existing file of the same name is removed first so the download starts from an
            // empty file; deleteOnExit removes it if the VM exits normally before it is cleaned
            // up.
            if (createdFile.exists()) createdFile.delete()
            createdFile.createNewFile()
            createdFile.deleteOnExit()
            return createdFile
        }
        return null
    }

    /**
     * Resets the screen after a failed open: hides the loading screen, allows taps again and shows
     * a Snackbar only while a view exists. Pass true only when temporaryFile already refers to the
     * failed download.
     */
    private fun onDocumentFailedToOpen(shouldDeleteTemporaryFile: Boolean) {
        if (shouldDeleteTemporaryFile) {
            try {
                temporaryFile?.delete()
            } catch (e: SecurityException) {
                if (Timber.treeCount > 0) Timber.w(e, "file couldn't be deleted.")
            }
            temporaryFile = null
        }
        mainActivity?.setLoadingScreenVisibility(false)
        documentClickable = true
        safeViewLifecycleOwner()?.let { safeLifecycleOwner ->
            safeLifecycleOwner.lifecycleScope.launchWhenCreated {
                binding?.let { binding ->
                    Snackbar.make(binding.root, R.string.news_detail_error_open_file, Snackbar.LENGTH_LONG).show()
                }
            }
        }
    }

    inner class NewsMenuProvider : MenuProvider {

        override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
            // No items are added for news without documents.
            if (!showMenu) return

            menuInflater.inflate(R.menu.news_documents, menu)

            // Exactly one of the two items is shown, the one that switches to the view currently
            // hidden.
            menu.findItem(R.id.news_documents_show_documents).apply {
                isVisible = isNewsVisible
                isEnabled = isNewsVisible
            }
            menu.findItem(R.id.news_documents_show_news).apply {
                isVisible = !isNewsVisible
                isEnabled = !isNewsVisible
            }
        }

        override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
            when (menuItem.itemId) {
                // Up returns to the news while the list is shown; otherwise false leaves Up to the
                // activity's default handling.
                android.R.id.home -> if (!isNewsVisible) openDocumentsList() else return false
                // Both items call the same toggle, since each one is only offered while its target
                // view is hidden.
                R.id.news_documents_show_documents -> openDocumentsList()
                R.id.news_documents_show_news -> openDocumentsList()
                else -> return false
            }
            return true
        }
    }
}
