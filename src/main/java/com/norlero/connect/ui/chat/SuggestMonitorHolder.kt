/*
 * Renders a suggestion to add a contact as a monitor: a title saying who suggested it, the
 * contact's name, a round grey avatar showing its first letter, and an add button. A button click
 * goes to the adapter with the row position. bind takes the current monitor list so it can hide
 * the button for contacts that are already monitors.
 */
package com.norlero.connect.ui.chat

import android.graphics.Color
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.Button
import android.widget.ImageView
import com.amulyakhare.textdrawable.TextDrawable
import com.norlero.connect.R
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.features.chat.model.ChatEvent
import com.norlero.connect.features.connections.model.Connection
import com.norlero.connect.features.connections.util.ConnectionNames
import com.norlero.connect.ui.base.BaseViewHolder
import com.norlero.connect.util.dpToPx
import com.norlero.connect.widget.OpenSansTextView

class SuggestMonitorHolder(view: View, adapter: ChatAdapter) : BaseViewHolder(view){

    init {
        containerView.findViewById<Button>(R.id.contact_suggest_contact_button).setOnClickListener {adapter.onAddContactClicked(adapterPosition)}
    }

    fun bind(event: ChatEvent.SuggestMonitor, monitors : List<Connection>) {
        // A suggestion counts as the user's own when its sender phone equals the stored profile
        // phone.
        val isSentByMe = event.senderPhone == Persistency.profilePhone
        containerView.findViewById<OpenSansTextView>(R.id.contact_suggest_title).text = if (isSentByMe) {
            context.getString(R.string.chat_you_suggested_this_contact)
        } else {
            // For other people's suggestions, the sender is named by phone lookup first, falling
            // back to the name in the event.
            context.getString(R.string.chat_monitor_suggested_this_contact, ConnectionNames.byPhone(event.senderPhone) ?: event.senderName)
        }

        containerView.findViewById<OpenSansTextView>(R.id.contact_suggest_contact_text).text = event.monitorName

        // Adding is offered only for own suggestions of contacts that aren't monitors yet
        containerView.findViewById<Button>(R.id.contact_suggest_contact_button).visibility = if (event.wearerId == 0L && monitors.none { it.phoneNumber == event.monitorPhone }) {
            View.VISIBLE
        } else {
            View.GONE
        }

        // An empty name gives an empty avatar label; otherwise only the first character,
        // upper-cased, is drawn.
        val monitorInitials = if (event.monitorName.isNotEmpty()) {
            event.monitorName.take(1).toUpperCase()
        } else {
            ""
        }
        // 40 dp is converted to pixels and used for both width and height, so the round drawable
        // stays circular.
        val dpSize = 40.dpToPx
        val drawable = TextDrawable.builder()
                .beginConfig()
                .width(dpSize)
                .height(dpSize)
                .textColor(Color.WHITE)
                .useFont(Typeface.DEFAULT)
                .endConfig()
                .buildRound(monitorInitials, ContextCompat.getColor(context, R.color.grey))
        containerView.findViewById<ImageView>(R.id.contact_suggest_contact_image).setImageDrawable(drawable)
    }

    private val context
        get() = itemView.context
}
