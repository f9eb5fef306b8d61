/*
 * Immutable data class describing one buzz, its sender and when.
 */
package com.norlero.connect.features.chat.model

import java.util.Date

data class Buzz(
        val buzzId: Long,
        val senderPhoneNumber: String,
        val senderName: String,
        val date: Date
)
