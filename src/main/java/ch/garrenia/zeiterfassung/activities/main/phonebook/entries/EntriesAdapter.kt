/*
 * Binds phonebook entries to rows that show each entry's combined name, with its leading part in
 * bold. A tap on a row reports the row's position to the one listener the owner set. The owner
 * keeps the list and must call a notify method on the adapter after it changes the list, because
 * the adapter reads the list directly.
 */
package ch.garrenia.zeiterfassung.activities.main.phonebook.entries

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ch.garrenia.zeiterfassung.data.PhonebookEntry
import ch.garrenia.zeiterfassung.databinding.ElementPhonebookEntryBinding

/**
 * Rows of the phonebook: each entry's combined name. Shows the list it was given (changed in
 * place by its owner); a tap reports the row's position to the click listener.
 */
class EntriesAdapter(private val entries: List<PhonebookEntry>) : RecyclerView.Adapter<EntriesAdapter.ViewHolder>() {

    interface ClickListener {
        fun onItemClick(position: Int, v: View?)
    }

    /**
     * This is null until setOnItemClickListener is called, and taps before that are ignored.
     */
    private var clickListener: ClickListener? = null

    fun setOnItemClickListener(clickListener: ClickListener) {
        this.clickListener = clickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ElementPhonebookEntryBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Uses the entry's current name order, so rows must be bound again after setFirstNameFirst
        // changes.
        holder.binding.phonebookEntryNameTextView.text = entries[position].getCombinedName()
    }

    override fun getItemCount(): Int = entries.size

    inner class ViewHolder(val binding: ElementPhonebookEntryBinding) : RecyclerView.ViewHolder(binding.root) {
        init {
            // bindingAdapterPosition is read when the tap happens, so it follows moved rows. It is
            // NO_POSITION (-1) while a row is being removed.
            binding.root.setOnClickListener { clickListener?.onItemClick(bindingAdapterPosition, it) }
        }
    }
}
