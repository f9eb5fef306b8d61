/*
 * Holds one chat message with its sender, time, delivery state and optional local id.
 */
package com.norlero.connect.features.chat.model

import java.util.Date

data class Message(
    val messageId: Long,

    val content: String,

    val senderPhoneNumber: String,

    val senderName: String,

    val date: Date,

    val state: MessageState,

    val localId: Long?
)
