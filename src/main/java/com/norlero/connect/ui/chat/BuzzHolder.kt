/*
 * Renders one buzz chat event into the alert layout. The main text is a sentence chosen by who
 * sent the buzz and on whose behalf, and the date line shows the buzz date and hour. Names come
 * from ConnectionNames, falling back to the sender name carried in the event.
 */
package com.norlero.connect.ui.chat

import android.view.View
import com.norlero.connect.R
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.features.chat.model.ChatEvent
import com.norlero.connect.features.connections.util.ConnectionNames
import com.norlero.connect.ui.base.BaseViewHolder
import com.norlero.connect.util.formatter
import com.norlero.connect.widget.OpenSansTextView
import com.norlero.connect.widget.SFProTextView

class BuzzHolder(view: View) : BaseViewHolder(view) {

    private val context get() = itemView.context

    fun bind(buzz: ChatEvent.Buzz) {
        containerView.findViewById<OpenSansTextView>(R.id.chat_alert_txt).text = getMessage(buzz)
        containerView.findViewById<SFProTextView>(R.id.chat_alert_date).text =
            buzz.date.formatter(context).withDate().withHour().format()
    }

    private fun getMessage(buzz: ChatEvent.Buzz): String {
        val from = ConnectionNames.byPhone(buzz.senderPhone) ?: buzz.senderName
        // A wearerId of 0 means no wearer is involved, so onBehalf stays null; a known id with no
        // resolvable name becomes an empty string instead.
        val onBehalf = if (buzz.wearerId == 0L) null else ConnectionNames.byId(buzz.wearerId).orEmpty()
        val isSentByMe = buzz.senderPhone == Persistency.profilePhone
        val isSentToMe = buzz.wearerId == 0L

        // Order matters: a buzz sent from the profile phone takes the first wording even when
        // wearerId is 0.
        return when {
            isSentByMe -> context.getString(R.string.chat_you_sent_buzz, onBehalf)
            isSentToMe -> context.getString(R.string.chat_they_sent_you_a_buzz, from)
            else -> context.getString(R.string.chat_they_sent_wearer_a_buzz, from, onBehalf)
        }
    }
}
