/*
 * Shows a message sent by the current user along with its delivery state: the text is faded while
 * pending, and an icon marks pending, sent or error. Taps go to the adapter with the row's
 * position.
 */
package com.norlero.connect.ui.chat

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.norlero.connect.R
import com.norlero.connect.features.chat.model.ChatEvent
import com.norlero.connect.features.chat.model.MessageState
import com.norlero.connect.ui.base.BaseViewHolder

class MyMessageHolder(view: View, adapter: ChatAdapter) : BaseViewHolder(view) {

    init {
        // adapterPosition is read when the click happens, not when the holder is created, so the
        // adapter gets the row's current position even after items move.
        view.setOnClickListener {adapter.onMyMessageClicked(adapterPosition)}
    }

    fun bind(event: ChatEvent.Message) {
        val msg = event.message

        containerView.findViewById<TextView>(R.id.txt_msg).text = msg.content

        // Pending messages are shown faded until they are sent
        containerView.findViewById<TextView>(R.id.txt_msg).alpha = if (msg.state == MessageState.pending) 0.4f else 1f
        containerView.findViewById<ImageView>(R.id.my_message_state).setImageResource(when (msg.state) {
            MessageState.pending -> R.drawable.ic_schedule_black_24dp
            MessageState.sent -> R.drawable.ic_done_black_24dp
            MessageState.error -> R.drawable.ic_error_black_24dp
        })
    }
}
