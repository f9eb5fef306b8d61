/*
 * Groups contacts under letter headers for a RecyclerView and keeps one contact shown as checked.
 * updateContacts flattens the contacts into one list of Header and LocalContact objects.
 * getItemViewType and onCreateViewHolder choose a layout by the object's type. onBindViewHolder
 * checks the box only at lastCheckedPosition. A click is passed to the listener and does not
 * change the check state itself; only setSelectedContact moves it, refreshing the old and new
 * rows. selectedContact and lastCheckedPosition must stay in step, so every rebuild finds the
 * index again.
 */
package com.norlero.connect.ui.addconnection

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox
import com.norlero.connect.R
import com.norlero.connect.features.connections.model.LocalContact

internal class AddConnectionAdapter(private val listener: AddConnectionAdapter.Listener): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private companion object {
        const val VIEWTYPE_HEADER = 1
        const val VIEWTYPE_CONTACT = 2
    }

    /**
     * Display order of Header and LocalContact objects; any other element type makes
     * getItemViewType throw.
     */
    private var items: List<Any> = listOf()
    /**
     * -1 means no row is checked; otherwise it is the index of selectedContact in items.
     */
    private var lastCheckedPosition = -1
    private var selectedContact: LocalContact? = null

    fun updateContacts(contacts: List<LocalContact>) {
        val newItems = mutableListOf<Any>()

        // Map names into buckets by first letter; names without a first letter share a null bucket
        val contactMap: MutableMap<Char?, MutableList<LocalContact>> = mutableMapOf()
        contacts.forEach { contact ->
            val char = contact.name.firstOrNull()?.toUpperCase()
            contactMap.getOrPut(char) { mutableListOf() }.add(contact)
        }

        // Sort the contacts within their bucket and sort the buckets themselves
        contactMap.toSortedMap(compareBy<Char?> { it }).forEach { entry ->
            newItems.add(Header(entry.key?.toString() ?: ""))
            // Sorting is case-sensitive, so in bucket 'A' the names "Alex" and "anna" stay in that
            // order because uppercase sorts before lowercase.
            val sortedEntries = entry.value.sortedBy { it.name }
            newItems.addAll(sortedEntries)
        }

        // Positions shift after a rebuild, so the checked index is found again for the selected
        // contact.
        lastCheckedPosition = selectedContact?.let { newItems.indexOf(it) } ?: -1
        items = newItems
        // A full refresh is used because a rebuild can shift every position.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return when (items[position]) {
            is Header -> VIEWTYPE_HEADER
            is LocalContact -> VIEWTYPE_CONTACT
            else -> throw IllegalStateException("Unknown view holder")
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        return if (viewType == VIEWTYPE_HEADER) {
            val view = layoutInflater.inflate(R.layout.addconnection_header_item, parent, false)
            HeaderHolder(view)
        } else if (viewType == VIEWTYPE_CONTACT) {
            val view = layoutInflater.inflate(R.layout.addconnection_contact_item, parent, false)
            val holder = AddContactHolder(view)
            // The position is read at click time, so it is current; NO_POSITION (-1) is dropped by
            // getOrNull in onContactClicked.
            holder.itemView.setOnClickListener { onContactClicked(holder.adapterPosition) }
            holder
        } else {
            throw IllegalStateException("Unknown view type")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        if (holder is HeaderHolder) {
            holder.bind(item as Header)
        } else if (holder is AddContactHolder) {
            holder.bind(item as LocalContact)
            val checkBox = holder.containerView.findViewById<CheckBox>(R.id.addcontact_checkbox)
            // This is set on every bind because holders are recycled, and a reused row would
            // otherwise keep a stale check.
            checkBox.isChecked = position == lastCheckedPosition
        }
    }

    fun onContactClicked(position: Int) {
        // Header rows and out-of-range positions return without calling the listener.
        val contact = items.getOrNull(position) as? LocalContact ?: return
        listener.onContactClicked(contact)
    }

    fun setSelectedContact(contact: LocalContact?) {
        selectedContact = contact
        // The old row is unchecked before the new row is checked.
        if (lastCheckedPosition != -1) {
            notifyItemChanged(lastCheckedPosition)
            lastCheckedPosition = -1
        }

        contact?.let {
            // If the contact is not in items, no row is checked, but selectedContact is still kept
            // so a later updateContacts can find it.
            val index = items.indexOf(it)
            if (index != -1) {
                notifyItemChanged(index)
                lastCheckedPosition = index
            }
        }
    }

    internal interface Listener {
        fun onContactClicked(contact: LocalContact)
    }
}
