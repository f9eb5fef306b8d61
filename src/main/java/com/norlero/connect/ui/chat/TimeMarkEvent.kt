/*
 * A chat list item that carries only a date, marking a point in time within the chat list.
 */
package com.norlero.connect.ui.chat

import com.norlero.connect.features.chat.model.ChatRepresentable
import java.util.Date

data class TimeMarkEvent(
        val date: Date
) : ChatRepresentable
