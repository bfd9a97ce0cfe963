/*
 * Feeds an ExpandableListView from a list of DocumentCategory. Each category is a group shown by
 * its name, and each of its documents is a child shown by its name. Views are reused through
 * convertView, and a child's click listener is replaced on every call, so the callback always gets
 * the document currently shown.
 */
package ch.garrenia.zeiterfassung.activities.main.documents.documentList

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView

import ch.garrenia.zeiterfassung.data.Document
import ch.garrenia.zeiterfassung.data.DocumentCategory

interface DocumentClickListener {
    fun onDocumentClicked(document: Document)
}

/**
 * The categories as groups, their documents as children. The adapter reads the list it was given,
 * so it must be notified when that list changes.
 */
class DocumentListAdapter(
    private val categories: List<DocumentCategory>,
    private val clickListener: DocumentClickListener
) : BaseExpandableListAdapter() {

    override fun getGroupCount(): Int = categories.size

    override fun getChildrenCount(groupPosition: Int): Int = categories[groupPosition].documents.size

    override fun getGroup(groupPosition: Int): DocumentCategory = categories[groupPosition]

    override fun getChild(groupPosition: Int, childPosition: Int): Document =
        categories[groupPosition].documents[childPosition]

    /**
     * Ids are just positions, which is why hasStableIds reports false: after the list changes, the
     * same id can name another item.
     */
    override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()

    /**
     * Child ids repeat across groups. For example, the first document of every category has id 0,
     * so only the group and child positions together identify a child.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long = childPosition.toLong()

    override fun hasStableIds(): Boolean = false

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        // The cast to TextView relies on every reused view coming from this same single-TextView
        // layout.
        val view = convertView ?: LayoutInflater.from(parent.context)
            .inflate(android.R.layout.simple_expandable_list_item_1, parent, false)
        (view as TextView).text = getGroup(groupPosition).name
        return view
    }

    override fun getChildView(
        groupPosition: Int,
        childPosition: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup
    ): View {
        val view = convertView ?: LayoutInflater.from(parent.context)
            .inflate(android.R.layout.simple_list_item_1, parent, false)
        val document = getChild(groupPosition, childPosition)
        (view as TextView).text = document.name
        view.setOnClickListener { clickListener.onDocumentClicked(document) }
        return view
    }

    /**
     * Children report themselves as selectable, so the list treats them as clickable items.
     */
    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = true
}
