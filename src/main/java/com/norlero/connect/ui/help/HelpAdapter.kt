/*
 * Shows the help screen's list, keeping separators, fixed MyBand and Settings markers, tutorials
 * and a version row together in one List<Any>. updateItems rebuilds that list and must run before
 * any rows appear. getItemViewType maps each entry to one of three view types, onCreateViewHolder
 * inflates the matching holder and onBindViewHolder fills it. onItemClick looks up the entry at a
 * clicked position and forwards it to the optional Listener, so every other method reads the list
 * that updateItems built.
 */
package com.norlero.connect.ui.help

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.norlero.connect.R
import com.norlero.connect.features.band.BandDevice

class HelpAdapter(
        private val listener: Listener?,
        private val tutorials: List<Tutorial>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * getItemViewType and onCreateViewHolder must agree on these codes; the values only have to
     * differ from each other.
     */
    private companion object {
        const val HELP_VIEW_TYPE = 1
        const val VERSION_VIEW_TYPE = 2
        const val SEPARATOR_VIEW_TYPE = 3
    }

    /**
     * Starts empty, so the list shows no rows until updateItems is called.
     */
    private var items: List<Any> = listOf()

    /**
     * A Separator opens each group. With showMyBand and showSettings both true and the default
     * showVersion, the list is Separator, MyBand, Settings, Separator, the tutorials, Version.
     * With both false it is Separator, the tutorials, Version. Without the version row, a trailing
     * Separator closes the list instead.
     */
    fun updateItems(showMyBand: Boolean, showSettings: Boolean, band: BandDevice?, showVersion: Boolean = true) {
        val newItems = mutableListOf<Any>()
        if (showMyBand || showSettings) {
            newItems.add(Separator)
            if (showMyBand) newItems.add(MyBand)
            if (showSettings) newItems.add(Settings)
        }
        newItems.add(Separator)
        newItems.addAll(tutorials)
        if (showVersion) {
            newItems.add(Version(band))
        } else {
            newItems.add(Separator)
        }
        // The list is swapped before notifying, so the counts and types read during the refresh
        // come from the new list.
        this.items = newItems
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    /**
     * MyBand, Settings and tutorials share one row layout; any other object type throws, so a new
     * kind of entry needs a case here.
     */
    override fun getItemViewType(position: Int): Int = when (items[position]) {
        is MyBand, is Settings, is Tutorial -> HELP_VIEW_TYPE
        is Version -> VERSION_VIEW_TYPE
        is Separator -> SEPARATOR_VIEW_TYPE
        else -> throw IllegalStateException("Unknown view type")
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            HELP_VIEW_TYPE -> HelpHolder(inflater.inflate(R.layout.help_item, parent, false), this)
            VERSION_VIEW_TYPE -> HelpVersionHolder(inflater.inflate(R.layout.help_version_item, parent, false))
            SEPARATOR_VIEW_TYPE -> HelpSeparatorHolder(inflater.inflate(R.layout.help_separator_item, parent, false))
            else -> throw IllegalStateException("Unknown view type")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Separator rows have no case and keep their layout as inflated. MyBand and Settings use
        // fixed strings and the same icon, while a tutorial supplies its own title and icon.
        when (val item = items[position]) {
            is MyBand -> (holder as HelpHolder).apply {
                containerView.findViewById<TextView>(R.id.help_txt_item).setText(R.string.my_band)
                containerView.findViewById<ImageView>(R.id.help_icon).setImageResource(R.drawable.ic_adding_bands)
            }
            is Settings -> (holder as HelpHolder).apply {
                containerView.findViewById<TextView>(R.id.help_txt_item).setText(R.string.settings)
                containerView.findViewById<ImageView>(R.id.help_icon).setImageResource(R.drawable.ic_adding_bands)
            }
            is Tutorial -> (holder as HelpHolder).apply {
                containerView.findViewById<TextView>(R.id.help_txt_item).text = item.title
                containerView.findViewById<ImageView>(R.id.help_icon).setImageResource(item.icon)
            }
            is Version -> (holder as HelpVersionHolder).bind(item.band)
        }
    }

    /**
     * getOrNull makes a position outside the list, such as a negative one, do nothing. Separator
     * and version rows fall through without a callback, as does any click while listener is null.
     */
    fun onItemClick(adapterPosition: Int) {
        listener?.let {
            when (val item = items.getOrNull(adapterPosition)) {
                is MyBand -> listener.onMyBandClick()
                is Settings -> listener.onSettingsClick()
                is Tutorial -> listener.onTutorialClick(item)
            }
        }
    }

    /**
     * Marker singletons stand for the fixed rows, while Version carries the band that the version
     * row binds.
     */
    private object MyBand
    private object Settings
    private object Separator
    private class Version(var band: BandDevice?)

    interface Listener {
        fun onMyBandClick()
        fun onSettingsClick()
        fun onTutorialClick(item: Tutorial)
    }
}
