/*
 * Holds what the chat screen displays: its event list, the current wearer, the monitor connections
 * and whether a no-connections notice is shown.
 */
package com.norlero.connect.ui.chat

import com.norlero.connect.features.chat.model.ChatEvent
import com.norlero.connect.features.connections.model.Connection
import com.norlero.connect.features.wearer.Wearer

data class ChatViewState(
        val events: List<ChatEvent> = emptyList(),
        val wearer: Wearer? = null,
        val monitors: List<Connection> = emptyList(),
        val showNoConnectionsMessage: Boolean = false
)
