/*
 * Binds the check screen's summary rows, each a label and a value, to the
 * element_timelog_basic_check_entry layout. Each holder looks up its text views once.
 */
package ch.garrenia.zeiterfassung.activities.main.timelogBasic.checkEntry

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ch.garrenia.zeiterfassung.R

/** Shows the rows of the given list, which the fragment changes in place. */
class CheckEntryAdapter(private val elements: List<CheckEntryElement>) :
    RecyclerView.Adapter<CheckEntryAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.element_timelog_basic_check_entry, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Reads rows straight from the list by position, so the fragment must call a notify method
        // after it changes the list.
        holder.labelTextView.text = elements[position].label
        holder.valueTextView.text = elements[position].value
    }

    override fun getItemCount(): Int = elements.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * findViewById runs once, when the holder is created; the !! throws at once if the layout
         * lacks the id.
         */
        val labelTextView: TextView = view.findViewById(R.id.timelog_basic_check_entry_label_text_view)!!
        val valueTextView: TextView = view.findViewById(R.id.timelog_basic_check_entry_value_text_view)!!
    }
}
