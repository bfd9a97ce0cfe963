/*
 * Lists the entries of one explorer directory in a RecyclerView, using two row layouts picked by
 * element type. getItemViewType maps directories and files to view types, and onCreateViewHolder
 * inflates the matching layout. onBindViewHolder fills the row and routes taps to the listener's
 * directory or file callback. Both layouts share the text1 title view, while the description and
 * size views exist only in the file layout.
 */
package ch.garrenia.zeiterfassung.activities.main.documentExplorer.documentList

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ch.garrenia.zeiterfassung.R
import ch.garrenia.zeiterfassung.data.DocumentExplorerElement
import ch.garrenia.zeiterfassung.data.DocumentExplorerElement.DocumentExplorerDirectory
import ch.garrenia.zeiterfassung.data.DocumentExplorerElement.DocumentExplorerFile

/**
 * Receives taps on rows; the adapter passes the tapped element itself, not its position.
 */
interface DocumentExplorerClickListener {
    fun onDirectoryClicked(documentExplorerDirectory: DocumentExplorerDirectory)
    fun onFileClicked(documentExplorerFile: DocumentExplorerFile)
}

/**
 * Directory rows show the title, file rows the title, description and readable size. The adapter
 * reads the list it was given, so it must be notified when that list changes.
 */
class DocumentExplorerListAdapter(
    private val elements: List<DocumentExplorerElement>,
    private val clickListener: DocumentExplorerClickListener
) : RecyclerView.Adapter<DocumentExplorerListAdapter.ViewHolder>() {

    /**
     * The when has no else branch, so adding a DocumentExplorerElement subclass stops compiling
     * here until it gets a view type.
     */
    override fun getItemViewType(position: Int): Int = when (elements[position]) {
        is DocumentExplorerDirectory -> TYPE_DIRECTORY
        is DocumentExplorerFile -> TYPE_FILE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Directories use the platform single-line layout, which holds only text1.
        val layout = if (viewType == TYPE_DIRECTORY) {
            android.R.layout.simple_list_item_1
        } else {
            R.layout.element_document_explorer_file
        }
        return ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when (val element = elements[position]) {
            is DocumentExplorerDirectory -> {
                holder.titleTextView.text = element.title
                // The listener is set on every bind, so a recycled row always reports the element
                // it shows now.
                holder.itemView.setOnClickListener { clickListener.onDirectoryClicked(element) }
            }
            is DocumentExplorerFile -> {
                holder.titleTextView.text = element.title
                holder.descriptionTextView?.text = element.description
                // A null, empty or whitespace-only description is hidden with GONE, so it takes no
                // space in the row.
                holder.descriptionTextView?.visibility =
                    if (element.description.isNullOrBlank()) View.GONE else View.VISIBLE
                holder.sizeTextView?.text = element.readableFileSize
                holder.itemView.setOnClickListener { clickListener.onFileClicked(element) }
            }
        }
    }

    override fun getItemCount(): Int = elements.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Both layouts must contain text1; the !! makes a layout without it fail as soon as the
         * holder is created.
         */
        val titleTextView: TextView = view.findViewById<TextView>(android.R.id.text1)!!
        /**
         * Null for directory rows, whose layout lacks these views; that is why binding uses ?. on
         * them.
         */
        val descriptionTextView: TextView? = view.findViewById(R.id.document_explorer_file_description_text_view)
        val sizeTextView: TextView? = view.findViewById(R.id.document_explorer_file_size_text_view)
    }

    companion object {
        private const val TYPE_DIRECTORY = 0
        private const val TYPE_FILE = 1
    }
}
