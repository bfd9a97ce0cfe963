/*
 * Lists one remote document directory with a search filter, and opens a picked file by downloading
 * it into a local file that another app receives through a content Uri. The path and title come
 * from the fragment arguments, and onViewCreated starts loadDirectory. loadDirectory fills
 * currentCompleteList on the IO dispatcher and then runs search, which rebuilds
 * currentFilteredList, the list instance the adapter reads. A click sets documentClickable to
 * false, and onResume or onFileFailedToOpen sets it back, so further clicks are ignored in
 * between. The latest download is held in temporaryFile and deleted on resume, when a newer
 * download replaces it, on failure, or in onDestroy.
 */
package ch.garrenia.zeiterfassung.activities.main.documentExplorer.documentList

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ch.garrenia.zeiterfassung.R
import ch.garrenia.zeiterfassung.activities.main.MainActivityFragment
import ch.garrenia.zeiterfassung.data.DocumentExplorerElement
import ch.garrenia.zeiterfassung.data.DocumentExplorerElement.DocumentExplorerDirectory
import ch.garrenia.zeiterfassung.data.DocumentExplorerElement.DocumentExplorerFile
import ch.garrenia.zeiterfassung.databinding.FragmentDocumentExplorerListBinding
import ch.garrenia.zeiterfassung.exceptions.UserDeactivatedException
import ch.garrenia.zeiterfassung.extensions.safeViewLifecycleOwner
import ch.garrenia.zeiterfassung.helper.DocumentsIntentHelper
import com.google.android.material.snackbar.Snackbar
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

class DocumentExplorerListFragment : MainActivityFragment() {

    /**
     * Stays null when the argument is absent, and is then passed as null to
     * loadDocumentExplorerDocumentsRemote.
     */
    private var directoryPath: String? = null
    private var directoryTitle: String? = null
    /**
     * Set in onCreateView and cleared in onDestroyView, so coroutine code reaches views only
     * through ?. and does nothing once the view is gone.
     */
    private var binding: FragmentDocumentExplorerListBinding? = null

    /**
     * Holds the last successful load; search reads it but never changes it, so each new term
     * filters from the full data.
     */
    private val currentCompleteList: MutableList<DocumentExplorerElement> = mutableListOf()
    /**
     * The adapter keeps this exact instance, so it is only ever cleared and refilled, followed by
     * notifyDataSetChanged; assigning a new list would leave the adapter showing the old one.
     */
    private val currentFilteredList: MutableList<DocumentExplorerElement> = mutableListOf()

    private lateinit var adapter: DocumentExplorerListAdapter

    /**
     * Starts false, so clicks before the first onResume are ignored.
     */
    private var documentClickable = false

    private var temporaryFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            if (it.containsKey("directoryPath")) {
                // containsKey guards the read, so a missing key leaves the field as it is.
                directoryPath = it.getString("directoryPath", directoryPath)
            }
            if (it.containsKey("directoryTitle")) {
                directoryTitle = it.getString("directoryTitle", directoryTitle)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val binding = FragmentDocumentExplorerListBinding.inflate(inflater, container, false)
        // Must run before setupSearchField because it assigns the lateinit adapter, and the text
        // watcher's search call uses that adapter.
        setupRecyclerView(binding.documentExplorerListRecyclerView)
        setupSearchField(binding.documentExplorerListSearchTextInputEditText)
        // Cleared again in onDestroyView, so the registered field is not kept past its view.
        hideKeyboardViews.add(binding.documentExplorerListSearchTextInputEditText)
        this.binding = binding

        mainActivity?.setActionBarVisibility(true)
        // Stays visible until loadDirectory finishes, which hides it whether the load worked or
        // not.
        mainActivity?.setLoadingScreenVisibility(true)

        return this.binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val title = directoryTitle
        if (title != null) {
            mainActivity?.setActionBarTitle(title)
        }
        // Runs on every view creation, so coming back to this fragment from the back stack loads
        // the directory again.
        loadDirectory(directoryPath)
    }

    override fun onResume() {
        super.onResume()
        binding?.documentExplorerListSearchTextInputEditText?.clearFocus()
        // Moving focus to the background fires the search field's focus listener, which hides the
        // keyboard.
        binding?.documentExplorerListBackground?.requestFocus()
        // delete the file left over from the last opened document
        try {
            // The file is kept until now because the viewing app reads it through the granted Uri;
            // deleting it as soon as the viewer starts could remove it before that app has read
            // it.
            temporaryFile?.delete()
        } catch (e: SecurityException) {
            if (Timber.treeCount > 0) {
                Timber.w(e, "couldn't delete file")
            }
        }
        temporaryFile = null

        // Re-enables the clicks that the click handlers disabled before navigating or opening a
        // file.
        documentClickable = true
    }

    override fun onDestroyView() {
        hideKeyboardViews.clear()
        binding = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        // delete file on close
        try {
            temporaryFile?.delete()
        } catch (e: SecurityException) {
            if (Timber.treeCount > 0) {
                Timber.w(e, "couldn't delete file")
            }
        }
        temporaryFile = null
        super.onDestroy()
    }

    private fun setupRecyclerView(recyclerView: RecyclerView) {
        adapter = DocumentExplorerListAdapter(
            currentFilteredList,
            object : DocumentExplorerClickListener {
                override fun onDirectoryClicked(documentExplorerDirectory: DocumentExplorerDirectory) {
                    // Drops every click until documentClickable is set back, so a fast double tap
                    // cannot navigate or download twice.
                    if (!documentClickable) return
                    documentClickable = false
                    directoryPressed(documentExplorerDirectory)
                }

                override fun onFileClicked(documentExplorerFile: DocumentExplorerFile) {
                    if (!documentClickable) return
                    documentClickable = false
                    filePressed(documentExplorerFile)
                }
            })
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.addItemDecoration(
            DividerItemDecoration(
                context,
                DividerItemDecoration.VERTICAL
            )
        )
        recyclerView.adapter = adapter
    }

    private fun setupSearchField(searchEditText: EditText) {
        // Losing focus, for example through onResume moving focus to the background, closes the
        // keyboard.
        searchEditText.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                hideKeyboard()
            }
        }
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable?) {
                // Each edit filters the whole list again from currentCompleteList.
                editable?.toString()?.let { search(it) }
            }
        })
    }

    private fun loadDirectory(directoryPath: String?) =
        viewLifecycleOwner.lifecycleScope.launchWhenCreated {
            loadAsync(directoryPath)

            binding?.documentExplorerListRecyclerView?.post {
                adapter.notifyDataSetChanged()
            }

            mainActivity?.setLoadingScreenVisibility(false)

            // Based on the complete list, not the filtered one: a search with no matches shows an
            // empty list without the no-data layout, while a failed first load shows it.
            binding?.documentExplorerNoDataLayout?.root?.visibility =
                if (currentCompleteList.isEmpty()) View.VISIBLE else View.GONE

            val searchText =
                binding?.documentExplorerListSearchTextInputEditText?.text?.toString() ?: ""
            // Applies any text typed while loading to the new data; an empty term keeps every
            // element, because contains("") is true.
            search(searchText)
        }

    private suspend fun loadAsync(directoryPath: String?) {
        // load directory data from repository and update UI on success
        try {
            // Gives null when intranetApplication or repositoryManager is null, and the check
            // below treats that like a failed load.
            val directoryData = withContext(Dispatchers.IO) {
                intranetApplication?.repositoryManager?.loadDocumentExplorerDocumentsRemote(
                    directoryPath
                )
            }

            if (directoryData != null) {
                // Both lists are refilled in place; on failure they keep their previous contents.
                currentCompleteList.clear()
                currentCompleteList.addAll(directoryData)
                currentFilteredList.clear()
                currentFilteredList.addAll(directoryData)
            } else {
                if (Timber.treeCount > 0) {
                    Timber.e("couldn't load directory.")
                }
                // display a snackbar to notify loading has failed
                binding?.let {
                    withContext(Dispatchers.Main) {
                        Snackbar.make(
                            it.root,
                            R.string.document_explorer_list_error_load_list,
                            Snackbar.LENGTH_LONG
                        ).show()
                    }
                }
            }
        } catch (e: IOException) {
            if (Timber.treeCount > 0) {
                Timber.e(e, "couldn't load directory.")
            }
            // display a snackbar to notify loading has failed
            binding?.let {
                withContext(Dispatchers.Main) {
                    Snackbar.make(
                        it.root,
                        R.string.document_explorer_list_error_load_list,
                        Snackbar.LENGTH_LONG
                    ).show()
                }
            }
        } catch (e: IllegalStateException) {
            if (Timber.treeCount > 0) {
                Timber.e(e, "couldn't load directory.")
            }
            // display a snackbar to notify loading has failed
            binding?.let {
                withContext(Dispatchers.Main) {
                    Snackbar.make(
                        it.root,
                        R.string.document_explorer_list_error_load_list,
                        Snackbar.LENGTH_LONG
                    ).show()
                }
            }
        } catch (e: UserDeactivatedException) {
            // A deactivated user is logged out with no snackbar; loadDirectory then still hides
            // the loading screen.
            if (Timber.treeCount > 0) {
                Timber.i(e, "user deactivated")
            }
            mainActivity?.logout()
        }
    }

    /**
     * Case-insensitive substring match: directories by title, files by title or description. For
     * example, "plan" keeps a file titled "Floor Plan", and a null description never matches.
     */
    private fun search(searchTerm: String) {
        currentFilteredList.clear()
        currentCompleteList.forEach {
            when (it) {
                is DocumentExplorerDirectory -> {
                    if (it.title.contains(searchTerm, ignoreCase = true)) {
                        currentFilteredList.add(it)
                    }
                }
                is DocumentExplorerFile -> {
                    if (it.title.contains(searchTerm, ignoreCase = true) ||
                        it.description?.contains(searchTerm, ignoreCase = true) == true
                    ) {
                        currentFilteredList.add(it)
                    }
                }
            }
        }
        // Told at once, so no layout sees the rebuilt list before the adapter knows of it.
        adapter.notifyDataSetChanged()
    }

    private fun directoryPressed(documentExplorerDirectory: DocumentExplorerDirectory) {
        // Opens a new instance of this fragment, whose onCreate reads these values back as
        // directoryPath and directoryTitle.
        val action = DocumentExplorerListFragmentDirections.actionDocumentExplorerOpenDirectory(
            documentExplorerDirectory.directoryPath,
            documentExplorerDirectory.title
        )
        findNavController().navigate(action)
    }

    private fun filePressed(documentExplorerFile: DocumentExplorerFile) =
        lifecycleScope.launchWhenCreated {
            mainActivity?.setLoadingScreenVisibility(true)

            val mimeType = documentExplorerFile.mimeType

            // create empty file on the device locally
            val file = try {
                withContext(Dispatchers.IO) {
                    // A failure here leaves no new file and temporaryFile still points to the
                    // previous download, so the failure paths pass false.
                    createFile(documentExplorerFile.title, mimeType)
                }
            } catch (e: IOException) {
                if (Timber.treeCount > 0) {
                    Timber.e(e, "couldn't create temp File.")
                }
                onFileFailedToOpen(shouldDeleteTemporaryFile = false)
                return@launchWhenCreated
            } catch (e: SecurityException) {
                if (Timber.treeCount > 0) {
                    Timber.e(e, "couldn't create temp File.")
                }
                onFileFailedToOpen(shouldDeleteTemporaryFile = false)
                return@launchWhenCreated
            }

            // createFile gives null when the context is gone or the external documents directory
            // is unavailable.
            if (file == null) {
                if (Timber.treeCount > 0) {
                    Timber.e("couldn't create temp File.")
                }
                onFileFailedToOpen(shouldDeleteTemporaryFile = false)
                return@launchWhenCreated
            }

            // download file from server
            val resultFile = try {
                withContext(Dispatchers.IO) {
                    // The download writes into the empty file just created; a null result means
                    // the repository or application was unavailable or the repository gave null.
                    intranetApplication?.repositoryManager?.loadDocumentExplorerFileRemote(
                        documentExplorerFile.url,
                        mimeType,
                        file
                    )
                }
            } catch (e: IOException) {
                if (Timber.treeCount > 0) {
                    Timber.e(e, "couldn't load file from remote.")
                }
                try {
                    // The new file is deleted directly because temporaryFile does not point to it
                    // yet.
                    file.delete()
                } catch (e: SecurityException) {
                    if (Timber.treeCount > 0) {
                        Timber.w(e, "couldn't delete file")
                    }
                }
                onFileFailedToOpen(shouldDeleteTemporaryFile = false)
                return@launchWhenCreated
            } catch (e: UserDeactivatedException) {
                if (Timber.treeCount > 0) {
                    Timber.i(e, "user deactivated")
                }
                // Logs out without a snackbar or temp-file cleanup.
                mainActivity?.logout()
                return@launchWhenCreated
            }

            if (resultFile == null) {
                if (Timber.treeCount > 0) {
                    Timber.e("couldn't load file from remote.")
                }
                try {
                    file.delete()
                } catch (e: SecurityException) {
                    if (Timber.treeCount > 0) {
                        Timber.w(e, "couldn't delete file")
                    }
                }
                onFileFailedToOpen(shouldDeleteTemporaryFile = false)
                return@launchWhenCreated
            }

            // delete old file
            try {
                // The previous download is removed only after the new one succeeded; from then on
                // temporaryFile owns the new file, so later cleanups delete it.
                temporaryFile?.delete()
            } catch (e: SecurityException) {
                if (Timber.treeCount > 0) {
                    Timber.w(e, "can't delete old file.")
                }
            }

            temporaryFile = resultFile

            // create local Uri
            val uri = try {
                // FileProvider throws IllegalArgumentException when the file lies outside the
                // provider's configured paths; the authority has to match the provider declared
                // for this app.
                FileProvider.getUriForFile(
                    requireContext(),
                    "ch.garrenia.zeiterfassung.provider",
                    resultFile
                )
            } catch (e: IllegalArgumentException) {
                if (Timber.treeCount > 0) {
                    Timber.e(e, "couldn't create public Uri for file.")
                }
                // temporaryFile already holds the new download here, so it is deleted.
                onFileFailedToOpen(shouldDeleteTemporaryFile = true)
                return@launchWhenCreated
            }

            // generate intent
            val intent =
                when (mimeType) {
                    "text/html" -> DocumentsIntentHelper.createUrlIntent(uri)
                    else -> DocumentsIntentHelper.createIntentWithMimeType(uri, mimeType)
                }
            // Assigning flags replaces any flags the helper set, leaving only read permission on
            // the Uri for the receiving app.
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

            // open file on system
            if (intent.resolveActivity(requireContext().packageManager) != null) {
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    if (Timber.treeCount > 0) {
                        Timber.w(e, "couldn't open url $uri for mimeType $mimeType")
                    }
                    onFileFailedToOpen(shouldDeleteTemporaryFile = true)
                    return@launchWhenCreated
                }
            } else {
                if (Timber.treeCount > 0) {
                    Timber.w("couldn't open url $uri for mimeType $mimeType")
                }
                onFileFailedToOpen(shouldDeleteTemporaryFile = true)
                return@launchWhenCreated
            }

            // On success documentClickable stays false until onResume runs after the user returns
            // from the viewer.
            mainActivity?.setLoadingScreenVisibility(false)
        }

    @Throws(IOException::class, SecurityException::class)
    fun createFile(fileName: String?, mimeType: String): File? {
        // A blank or null name falls back to the current time plus the MIME subtype, so
        // "application/pdf" gives "<millis>.pdf". Otherwise each separator is URL-encoded, so
        // "a/b.pdf" becomes "a%2Fb.pdf" and stays one file inside the documents directory.
        val validFileName = if (fileName.isNullOrBlank()) {
            "${System.currentTimeMillis()}.${mimeType.split("/").last()}"
        } else {
            fileName.replace(File.separator, URLEncoder.encode(File.separator, "UTF-8"))
        }

        // Gives null when the fragment has no context or external storage is unavailable; callers
        // treat null as failure.
        return context?.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)?.let {
            val file = File(it, validFileName)
            if (file.exists()) {
                // An existing file with the same name is replaced by a new empty one, so the
                // download never writes into old data.
                file.delete()
            }
            file.createNewFile()
            // Also registers the file for removal when the JVM exits, alongside the explicit
            // deletes in this fragment.
            file.deleteOnExit()
            file
        }
    }

    /**
     * Pass true only once temporaryFile holds the failed download; otherwise the previous file is
     * left for the usual cleanup. Always hides the loading screen and re-enables clicks.
     */
    private fun onFileFailedToOpen(shouldDeleteTemporaryFile: Boolean) {
        if (shouldDeleteTemporaryFile) {
            try {
                temporaryFile?.delete()
            } catch (e: SecurityException) {
                if (Timber.treeCount > 0) {
                    Timber.w(e, "file couldn't be deleted.")
                }
            }
            temporaryFile = null
        }
        mainActivity?.setLoadingScreenVisibility(false)
        documentClickable = true
        // safeViewLifecycleOwner gives null when no view exists, and then no snackbar is shown.
        safeViewLifecycleOwner()?.lifecycleScope?.launchWhenCreated {
            binding?.let {
                Snackbar.make(
                    it.root,
                    R.string.document_explorer_list_error_open_document,
                    Snackbar.LENGTH_LONG
                ).show()
            }
        }
    }
}
