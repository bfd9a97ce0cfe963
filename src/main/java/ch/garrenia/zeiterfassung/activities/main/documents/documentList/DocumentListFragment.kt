/*
 * Shows the user's document categories in an expandable list and opens a tapped document in
 * another app. When the view is created, the categories are fetched from the repository on an IO
 * thread and copied into documentCategoryList, the same list object the adapter reads. A tap
 * downloads the document into a file under the external documents directory, exposes that file
 * through FileProvider and starts a viewer intent. documentClickable blocks further taps from the
 * moment one is handled until onResume or a failure turns it back on. temporaryFile holds the last
 * downloaded file, so it can be deleted on resume, on destroy, after a failure or when a newer
 * download replaces it.
 */
package ch.garrenia.zeiterfassung.activities.main.documents.documentList

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView

import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope

import ch.garrenia.zeiterfassung.R
import ch.garrenia.zeiterfassung.activities.main.MainActivity
import ch.garrenia.zeiterfassung.activities.main.MainActivityFragment
import ch.garrenia.zeiterfassung.data.Document
import ch.garrenia.zeiterfassung.data.DocumentCategory
import ch.garrenia.zeiterfassung.databinding.FragmentDocumentListBinding
import ch.garrenia.zeiterfassung.exceptions.UserDeactivatedException
import ch.garrenia.zeiterfassung.extensions.safeViewLifecycleOwner
import ch.garrenia.zeiterfassung.helper.DocumentsIntentHelper

import com.google.android.material.snackbar.Snackbar
import com.squareup.moshi.JsonDataException

import java.io.File
import java.io.IOException
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

import timber.log.Timber

class DocumentListFragment : MainActivityFragment() {

    /**
     * The adapter holds this exact instance, so its contents are replaced in place and the list is
     * never reassigned.
     */
    val documentCategoryList = mutableListOf<DocumentCategory>()

    private var binding: FragmentDocumentListBinding? = null
    /**
     * Most recently downloaded document; it is deleted in onResume, in onDestroy, when a newer
     * download succeeds, or when opening it fails after it was stored here.
     */
    private var temporaryFile: File? = null
    /**
     * Starts false and is first set to true in onResume, so taps before the fragment is resumed
     * are ignored.
     */
    private var documentClickable: Boolean = false
    /**
     * Set in setupExpandableListView during onCreateView, which runs before loadList uses it.
     */
    private lateinit var adapter: DocumentListAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val binding = FragmentDocumentListBinding.inflate(inflater, container, false)

        setupExpandableListView(binding.documentListExpandableListView)

        this.binding = binding

        mainActivity?.setActionBarVisibility(true)

        // Stays visible until loadList finishes, whether or not the load succeeds.
        mainActivity?.setLoadingScreenVisibility(true)

        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadList()
    }

    override fun onResume() {
        super.onResume()
        try {
            // onResume also runs when the user comes back from the viewer app, so the file handed
            // to that app is deleted at that point.
            temporaryFile?.delete()
        } catch (e: SecurityException) {
            if (Timber.treeCount > 0) {
                Timber.w(e, "couldn't delete file")
            }
        }
        temporaryFile = null

        // Taps are enabled again here after returning from a viewer; it is also the first enabling
        // after creation.
        documentClickable = true
    }

    override fun onDestroyView() {
        // Coroutines reach the views only through binding?, so once it is cleared they skip every
        // UI update for a destroyed view.
        binding = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        try {
            // Final cleanup for a download that onResume never removed.
            temporaryFile?.delete()
        } catch (e: SecurityException) {
            if (Timber.treeCount > 0) {
                Timber.w(e, "couldn't delete file")
            }
        }
        temporaryFile = null
        super.onDestroy()
    }

    private fun setupExpandableListView(expandableListView: ExpandableListView) {
        adapter = DocumentListAdapter(documentCategoryList, object : DocumentClickListener {
            override fun onDocumentClicked(document: Document) {
                // The flag is cleared before the coroutine launches, so a second tap made while a
                // download is running does nothing.
                if(documentClickable) {
                    documentClickable = false
                    documentPressed(document)
                }
            }
        })
        expandableListView.setAdapter(adapter)
    }

    /**
     * Runs in the view's lifecycle scope, so the load is cancelled when the view is destroyed.
     */
    private fun loadList(): Job = viewLifecycleOwner.lifecycleScope.launchWhenCreated {

        addDataToList()

        // Posted to the list view's queue, so the adapter refreshes after the list has been
        // refilled.
        binding?.documentListExpandableListView?.post {
            adapter.notifyDataSetChanged()
        }

        mainActivity?.setLoadingScreenVisibility(false)

        // no data layout
        binding?.documentListNoDataLayout?.root?.let { noDataLayout ->
            noDataLayout.post {
                // On a failed first load the list is still empty, so the no-data layout appears;
                // on a failed reload the earlier categories remain and it stays hidden.
                noDataLayout.visibility =
                    if(documentCategoryList.isEmpty()) View.VISIBLE else View.GONE
            }
        }
    }

    private suspend fun addDataToList() {
        try {
            // Null when the application or its repositoryManager is missing, or when
            // loadDocumentsRemote itself returns null.
            val list = withContext(Dispatchers.IO) {
                intranetApplication?.repositoryManager?.loadDocumentsRemote()
            }

            if(list != null) {
                // Clearing and refilling the shared list lets the adapter see the new data without
                // receiving a new list.
                documentCategoryList.clear()
                documentCategoryList.addAll(list)
            } else {
                if (Timber.treeCount > 0) {
                    Timber.e("couldn't load documents.")
                }
                binding?.let {
                    withContext(Dispatchers.Main) {
                        Snackbar
                            .make(it.root,
                                getString(R.string.documents_list_error_load_list),
                                Snackbar.LENGTH_SHORT
                            )
                            .show()
                    }
                }
            }

        } catch (e: IOException) {
            if (Timber.treeCount > 0) {
                Timber.e(e, "couldn't load documents.")
            }
            binding?.let {
                withContext(Dispatchers.Main) {
                    Snackbar
                        .make(
                            it.root,
                            getString(R.string.documents_list_error_load_list),
                            Snackbar.LENGTH_SHORT
                        ).show()
                }
            }
        } catch (e: JsonDataException) {
            if (Timber.treeCount > 0) {
                Timber.e(e, "couldn't load documents.")
            }
            binding?.let {
                withContext(Dispatchers.Main) {
                    Snackbar
                        .make(
                            it.root,
                            getString(R.string.documents_list_error_load_list),
                            Snackbar.LENGTH_SHORT
                        ).show()
                }
            }
        } catch (e: UserDeactivatedException) {
            if (Timber.treeCount > 0) {
                Timber.i(e, "user deactivated")
            }
            // A deactivated user is logged out, and no error snackbar is shown.
            mainActivity?.logout()
        }
    }

    /**
     * Uses the fragment's lifecycle scope rather than the view's, so a download is not cancelled
     * when only the view is recreated. The steps are: create an empty file, download into it,
     * replace temporaryFile, build a content URI, then launch a viewer.
     */
    private fun documentPressed(document: Document): Job {
        return lifecycleScope.launchWhenCreated {
            mainActivity?.setLoadingScreenVisibility(true)

            val mimeType = document.mimeType

            // get empty temporary File
            val outputFile = try {
                // File creation touches storage, so it runs on the IO dispatcher.
                withContext(Dispatchers.IO) {
                    createFile(document.name, mimeType)
                }
            } catch (e: IOException) {
                if (Timber.treeCount > 0) {
                    Timber.e(e, "couldn't create temp File.")
                }
                onDocumentFailedToOpen(false); return@launchWhenCreated
            } catch (e: SecurityException) {
                if (Timber.treeCount > 0) {
                    Timber.e(e, "couldn't create temp File.")
                }
                onDocumentFailedToOpen(false); return@launchWhenCreated
            }

            // createFile returns null when the fragment has no context or the external files
            // directory is unavailable.
            if (outputFile == null) {
                if (Timber.treeCount > 0) {
                    Timber.e("couldn't create temp File.")
                }
                onDocumentFailedToOpen(false); return@launchWhenCreated
            }

            // load file into this File
            val loadedFile = try {
                withContext(Dispatchers.IO) {
                    // The result is the file that was written, or null when the repository chain
                    // is missing or the load yields nothing.
                    intranetApplication?.repositoryManager?.loadDocumentRemote(
                        document.url,
                        mimeType,
                        outputFile
                    )
                }
            } catch (e: IOException) {
                if (Timber.treeCount > 0) {
                    Timber.e(e, "couldn't load document.")
                }
                try {
                    // The partial download is removed here, because temporaryFile does not point
                    // to it yet.
                    outputFile.delete()
                } catch (e: SecurityException) {
                    if (Timber.treeCount > 0) {
                        Timber.w(e, "couldn't delete file")
                    }
                }
                onDocumentFailedToOpen(false); return@launchWhenCreated
            } catch (e: UserDeactivatedException) {
                if (Timber.treeCount > 0) {
                    Timber.i(e, "user deactivated")
                }
                mainActivity?.logout()
                return@launchWhenCreated
            }


            if (loadedFile == null) {
                if (Timber.treeCount > 0) {
                    Timber.e("couldn't load document.")
                }
                try {
                    outputFile.delete()
                } catch (e: SecurityException) {
                    if (Timber.treeCount > 0) {
                        Timber.w(e, "couldn't delete file")
                    }
                }
                onDocumentFailedToOpen(false); return@launchWhenCreated
            }

            // The previous download is deleted before the reference is replaced, so at most one
            // downloaded file is tracked.
            temporaryFile?.let {
                try {
                    it.delete()
                } catch (e: SecurityException) {
                    if (Timber.treeCount > 0) {
                        Timber.w(e, "can't delete old file.")
                    }
                }
            }
            temporaryFile = loadedFile


            // create link
            val uri = try {
                // getUriForFile throws IllegalArgumentException when the authority is not a
                // configured provider or the file lies outside that provider's shared paths.
                FileProvider.getUriForFile(
                    requireContext(),
                    "ch.garrenia.zeiterfassung.provider",
                    loadedFile
                )
            } catch (e: IllegalArgumentException) {
                if (Timber.treeCount > 0) {
                    Timber.e(e, "couldn't create public Uri for file.")
                }
                onDocumentFailedToOpen(true); return@launchWhenCreated
            }

            // open temporary File
            val intent = if (mimeType == "text/html") {
                DocumentsIntentHelper.createUrlIntent(uri)
            } else {
                DocumentsIntentHelper.createIntentWithMimeType(uri, mimeType)
            }
            intent.apply {
                // The read grant lets the receiving app open the content URI without having
                // storage access.
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            }

            // Checks for a handler first, so the no-app case is reported without relying only on
            // the exception.
            if (intent.resolveActivity(requireContext().packageManager) != null) {
                try {
                    startActivity(intent)
                    // Taps remain disabled until onResume, which runs after the user returns from
                    // the viewer.
                    mainActivity?.setLoadingScreenVisibility(false)
                } catch (e: ActivityNotFoundException) {
                    if (Timber.treeCount > 0) {
                        Timber.w(e, "couldn't open url $uri for mimeType $mimeType")
                    }
                    // The file will not be viewed, so the failure handler is told to delete it.
                    onDocumentFailedToOpen(true)
                    return@launchWhenCreated
                }
            } else {
                if (Timber.treeCount > 0) {
                    Timber.w("couldn't open url $uri for mimeType $mimeType")
                }
                onDocumentFailedToOpen(true)
            }
        }
    }

    /**
     * Builds the file name, then creates an empty file in the app's external documents directory.
     * A blank name becomes a timestamp with the MIME subtype as extension, for example
     * "application/pdf" gives "<millis>.pdf". It can throw IOException or SecurityException, and
     * it returns null when the directory cannot be resolved.
     */
    @Throws(IOException::class, SecurityException::class)
    fun createFile(fileName: String?, mimeType: String): File? {
        // the path separator is not allowed in file names and gets URL-encoded
        val name = if (fileName.isNullOrBlank()) {
            "${System.currentTimeMillis()}.${mimeType.split("/").last()}"
        } else {
            // Encoding the separator keeps the name a single path segment, for example "a/b.pdf"
            // becomes "a%2Fb.pdf".
            fileName.replace(File.separator, URLEncoder.encode(File.separator, "UTF-8"))
        }
        // look for the public accessible files directory and create the new file
        return context?.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)?.let {
            val file = File(it, name)
            // A leftover file with the same name is replaced, so opening the same document again
            // starts from an empty file.
            if (file.exists()) {
                file.delete()
            }
            // createNewFile's result is ignored; deleteOnExit is a further removal attempt when
            // the process exits normally.
            file.createNewFile(); file.deleteOnExit()
            file
        }
    }

    /**
     * will be called when a document couldn't be opened
     * @param shouldDeleteTemporaryFile determines if the temporary file should be deleted
     */
    private fun onDocumentFailedToOpen(shouldDeleteTemporaryFile: Boolean) {
        // Callers pass false when the failure happened before temporaryFile was updated, since in
        // those cases the new file has already been deleted or was never created.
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
        // Failures re-enable taps at once, because onResume will not follow.
        documentClickable = true

        // The snackbar is posted only while a view lifecycle owner exists, so a failure after the
        // view is gone shows nothing.
        safeViewLifecycleOwner()?.lifecycleScope?.launchWhenCreated {
            binding?.let {
                Snackbar
                    .make(it.root,
                        R.string.documents_list_error_open_document,
                        Snackbar.LENGTH_SHORT)
                    .show()
            }
        }
    }

}
