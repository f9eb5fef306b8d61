/*
 * Models the entries a chat timeline can show as one closed hierarchy: wrapped messages,
 * connection changes, buzzes, alerts and monitor suggestions. Every case exposes an id and a date,
 * so callers can key and sort entries alike. Because ChatEvent is sealed, a when over it can be
 * exhaustive.
 */
package com.norlero.connect.features.chat.model

import com.norlero.connect.features.alert.model.AlertType
import java.util.Date

sealed class ChatEvent: ChatRepresentable {
    abstract val id: Long
    abstract val date: Date
    /**
     * Delegates id and date to the wrapped message's messageId and date on each read instead of
     * storing its own copies.
     */
    data class Message(
        val message: com.norlero.connect.features.chat.model.Message
    ): ChatEvent() {
        override val id: Long
            get() = message.messageId

        override val date: Date
            get() = message.date

    }
    /**
     * Added, Removed and Rejected carry identical fields and differ only by type. As plain classes
     * they compare by identity, unlike the data-class cases.
     */
    sealed class Connection: ChatEvent() {
        abstract val wearerId: Long
        abstract val monitorPhone: String
        abstract val monitorName: String

        class Added(
            override val id: Long,
            override val date: Date,
            override val wearerId: Long,
            override val monitorPhone: String,
            override val monitorName: String
        ): Connection()

        class Removed(
            override val id: Long,
            override val date: Date,
            override val wearerId: Long,
            override val monitorPhone: String,
            override val monitorName: String
        ): Connection()

        class Rejected(
            override val id: Long,
            override val date: Date,
            override val wearerId: Long,
            override val monitorPhone: String,
            override val monitorName: String
        ): Connection()
    }

    data class Buzz(
        override val id: Long,
        override val date: Date,
        val wearerId: Long,
        val senderPhone: String,
        val senderName: String
    ): ChatEvent()

    /**
     * Shared parent for pending and cleared alerts, so callers can read wearerId and type without
     * checking which one they hold.
     */
    abstract class Alert: ChatEvent() {
        abstract val wearerId: Long
        abstract val type: AlertType
    }

    data class PendingAlert(
        override val id: Long,
        override val date: Date,
        override val type: AlertType,
        override val wearerId: Long,
    ): Alert()

    data class ClearedAlert(
        override val id: Long,
        override val date: Date,
        override val type: AlertType,
        override val wearerId: Long,
        val clearedByPhone: String,
        val clearedByName: String,
        val createdDate: Date
    ): Alert()

    data class SuggestMonitor(
        override val id: Long,
        override val date: Date,
        val wearerId: Long,
        val monitorPhone:String,
        val monitorName: String,
        val senderPhone: String,
        val senderName: String
    ): ChatEvent()
}
