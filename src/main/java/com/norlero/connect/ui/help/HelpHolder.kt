/*
 * Binds one Tutorial row by setting its title and icon, and reports taps to the owning HelpAdapter
 * by row position.
 */
package com.norlero.connect.ui.help

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.norlero.connect.R
import com.norlero.connect.ui.base.BaseViewHolder

class HelpHolder(
    view: View,
    adapter: HelpAdapter) :
    BaseViewHolder(view) {

    init {
        // adapterPosition is read when the tap happens, so the adapter gets the row's current
        // position.
        view.setOnClickListener { adapter.onItemClick(adapterPosition) }
    }

    fun bind(tutorial: Tutorial) = with(containerView) {
        findViewById<TextView>(R.id.help_txt_item).text = tutorial.title
        findViewById<ImageView>(R.id.help_icon).setImageResource(tutorial.icon)
    }
}
