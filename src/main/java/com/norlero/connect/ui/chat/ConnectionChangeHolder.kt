/*
 * Binds a connection-change chat event to a row: a localized sentence naming the monitor, plus the
 * event's date and hour. bind gets the sentence from getMessage, then fills the date view with the
 * shared date formatter. getMessage picks a string resource by event subtype and by whether
 * wearerId is zero.
 */
package com.norlero.connect.ui.chat

import com.norlero.connect.R
import com.norlero.connect.features.chat.model.ChatEvent
import com.norlero.connect.features.connections.util.ConnectionNames
import com.norlero.connect.ui.base.BaseViewHolder
import com.norlero.connect.util.formatter
import com.norlero.connect.widget.OpenSansTextView
import com.norlero.connect.widget.SFProTextView
import android.view.View

class ConnectionChangeHolder(view: View) : BaseViewHolder(view) {

    fun bind(event: ChatEvent.Connection) {
        val message = getMessage(event)
        containerView.findViewById<OpenSansTextView>(R.id.chat_connection_txt).text = message
        containerView.findViewById<SFProTextView>(R.id.chat_connection_date).text = event.date.formatter(context)
                .withDate()
                .withHour()
                .format()
    }

    private fun getMessage(event: ChatEvent.Connection): String {
        // The name found by phone lookup wins; the name carried in the event is used only when
        // that lookup returns null.
        var connectionName = ConnectionNames.byPhone(event.monitorPhone) ?: event.monitorName
        // The when is an expression without an else, so it must cover Added, Removed and Rejected,
        // and any new Connection subtype has to be handled here before this compiles.
        return when (event) {
            is ChatEvent.Connection.Added -> {
                // A wearerId of 0 selects the "your connections" wording; any other id names that
                // wearer, with an empty string when no name is found.
                if (event.wearerId == 0L) {
                    context.getString(R.string.chat_was_added_to_your_connections, connectionName)
                } else {
                    context.getString(R.string.chat_was_added_to_wearer_connections, connectionName, ConnectionNames.byId(event.wearerId) ?: "")
                }
            }
            is ChatEvent.Connection.Removed -> {
                if (event.wearerId == 0L) {
                    context.getString(R.string.chat_was_removed_from_your_connections, connectionName)
                } else {
                    context.getString(R.string.chat_was_removed_from_wearer_connections, connectionName, ConnectionNames.byId(event.wearerId) ?: "")
                }
            }
            is ChatEvent.Connection.Rejected -> {
                if (event.wearerId == 0L) {
                    context.getString(R.string.chat_you_rejected_connection, connectionName)
                } else {
                    context.getString(R.string.chat_wearer_rejected_connection, connectionName)
                }
            }
        }
    }

    private val context
        get() = itemView.context
}
