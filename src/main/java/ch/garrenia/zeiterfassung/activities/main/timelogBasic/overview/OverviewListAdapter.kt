/*
 * Shows the overview entries in a RecyclerView, one row per list element, in the order the list
 * already has; the adapter does no sorting itself. Rows are inflated from one layout, and binding
 * copies each entry's three preformatted strings into the row's TextViews.
 */
package ch.garrenia.zeiterfassung.activities.main.timelogBasic.overview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ch.garrenia.zeiterfassung.R

/**
 * Displays the list of all entries in the overview.
 */
class OverviewListAdapter(private val entryList: List<OverviewEntry>) :
    RecyclerView.Adapter<OverviewListAdapter.ViewHolder>() {
  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    val view = LayoutInflater.from(parent.context)
        .inflate(R.layout.element_timelog_basic_entry_list, parent, false)
    return ViewHolder(view)
  }

  /**
   * The position indexes entryList directly and stays valid because getItemCount reports that same
   * list's size.
   */
  override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    val entry = entryList[position]
    holder.dateTextView.text = entry.dateString
    holder.customerNameTextView.text = entry.text
    holder.timeTextView.text = entry.durationString
  }

  override fun getItemCount(): Int = entryList.size

  class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * The !! makes a missing view id fail with a NullPointerException when the holder is created,
     * rather than later during binding.
     */
    val dateTextView: TextView = view.findViewById(R.id.timelog_basic_entry_list_date_text_view)!!
    val customerNameTextView: TextView =
        view.findViewById(R.id.timelog_basic_entry_list_customer_name_text_view)!!
    val timeTextView: TextView = view.findViewById(R.id.timelog_basic_entry_list_time_text_view)!!
  }
}
