/*
 * Shows a message from another person: the sender's name goes in the contact view and the message
 * content in the text view, with no click handling.
 */
package com.norlero.connect.ui.chat

import android.view.View
import android.widget.TextView
import com.norlero.connect.R
import com.norlero.connect.features.chat.model.ChatEvent
import com.norlero.connect.ui.base.BaseViewHolder

class ContactMessageHolder(view: View) : BaseViewHolder(view) {

    fun bind(event: ChatEvent.Message) {
        containerView.findViewById<TextView>(R.id.txt_contact).text = event.message.senderName
        containerView.findViewById<TextView>(R.id.txt_msg).text = event.message.content
    }

}
