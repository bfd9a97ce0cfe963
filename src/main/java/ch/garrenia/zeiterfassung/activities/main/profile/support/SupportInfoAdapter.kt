/*
 * Shows support info elements as rows of label and value. The label comes from a string resource
 * and the value is plain text.
 */
package ch.garrenia.zeiterfassung.activities.main.profile.support

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ch.garrenia.zeiterfassung.databinding.ItemProfileSupportInfoBinding

/**
 * Rows of label and value. The list is the fragment's own; it notifies the adapter when it changes.
 */
class SupportInfoAdapter(private val elements: List<SupportInfoElement>) :
    RecyclerView.Adapter<SupportInfoAdapter.ViewHolder>() {

    class ViewHolder(val binding: ItemProfileSupportInfoBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemProfileSupportInfoBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val element = elements[position]
        /**
         * label is a resource id, so setText(Int) looks up the string; assigning it to text would
         * show the number instead.
         */
        holder.binding.supportInfoLabel.setText(element.label)
        holder.binding.supportInfoValue.text = element.value
    }

    /**
     * Counts every element in the list; showToUser is not checked here.
     */
    override fun getItemCount(): Int = elements.size
}
