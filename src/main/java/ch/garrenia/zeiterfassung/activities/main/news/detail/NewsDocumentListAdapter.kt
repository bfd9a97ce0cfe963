/*
 * Shows the documents attached to a news item as rows, one per document, each displaying its name
 * in a single layout.
 */
package ch.garrenia.zeiterfassung.activities.main.news.detail

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ch.garrenia.zeiterfassung.R
import ch.garrenia.zeiterfassung.data.NewsDocument

/** The documents of a news by name; a tap hands the document's index to onDocumentClicked. */
class NewsDocumentListAdapter(
    private val documents: List<NewsDocument>,
    private val onDocumentClicked: (Int) -> Unit
) : RecyclerView.Adapter<NewsDocumentListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.element_news_document_list, parent, false)
        return ViewHolder(view).apply {
            // Set once per holder, the listener reads bindingAdapterPosition at tap time, so it
            // reports the row's current position even after rebinding. The callback may receive
            // RecyclerView.NO_POSITION (-1) while the row is being removed.
            itemView.setOnClickListener { onDocumentClicked(bindingAdapterPosition) }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.nameTextView.text = documents[position].name
    }

    override fun getItemCount(): Int = documents.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The layout must contain this view; the !! makes holder creation fail otherwise.
         */
        val nameTextView = view.findViewById<TextView>(R.id.news_document_list_name_text_view)!!
    }
}
