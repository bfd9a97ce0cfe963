/*
 * Binds precomputed NewsElement values into the rows of the news list and loads each thumbnail
 * with Picasso. A click listener set once per holder reports the current adapter position, which
 * the caller maps back into newsElementList.
 */
package ch.garrenia.zeiterfassung.activities.main.news.newsList

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ch.garrenia.zeiterfassung.R
import com.squareup.picasso.Picasso

/** The rows of the news list; a tap on a row hands its position to onNewsClicked. */
class NewsListAdapter(
    private val newsElementList: List<NewsElement>,
    private val onNewsClicked: (Int) -> Unit
) : RecyclerView.Adapter<NewsListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.element_news_list, parent, false)
        return ViewHolder(view).apply {
            // The position is read at tap time, so it stays right after rebinding; it may be
            // RecyclerView.NO_POSITION while the row is being removed.
            itemView.setOnClickListener { onNewsClicked(bindingAdapterPosition) }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val element = newsElementList[position]
        holder.thumbnailImageView.visibility = element.thumbnailVisibility
        // Clearing first keeps a recycled row from showing the previous news's thumbnail while a
        // load runs, and leaves it empty when there is no URL.
        holder.thumbnailImageView.setImageDrawable(null)
        // Only rows with a URL start a load; the visibility set above decides whether the image
        // view shows at all.
        element.thumbnailUrl?.let { Picasso.get().load(it).into(holder.thumbnailImageView) }
        holder.dateTextView.text = element.dateText
        holder.titleTextView.text = element.titleText
        holder.categoryTextView.text = element.categoryText
        holder.categoryTextView.visibility = element.categoryVisibility
        // Read on every bind, so a changed unread state appears once the row is rebound, for
        // example after notifyItemChanged.
        holder.unreadIndicator.visibility = element.getUnreadIndicatorVisibility()
        holder.leadTextView.text = element.leadText
    }

    override fun getItemCount(): Int = newsElementList.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Every one of these views must exist in element_news_list; the !! makes holder creation
         * fail otherwise.
         */
        val thumbnailImageView = view.findViewById<ImageView>(R.id.news_list_thumbnail_image_view)!!
        val dateTextView = view.findViewById<TextView>(R.id.news_list_date_text_view)!!
        val titleTextView = view.findViewById<TextView>(R.id.news_list_title_text_view)!!
        val categoryTextView = view.findViewById<TextView>(R.id.news_list_category_text_view)!!
        val unreadIndicator = view.findViewById<View>(R.id.news_list_unread_indicator)!!
        val leadTextView = view.findViewById<TextView>(R.id.news_list_lead_text_view)!!
    }
}
