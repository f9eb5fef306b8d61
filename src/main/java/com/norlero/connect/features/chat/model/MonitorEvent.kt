/*
 * Models events tied to a monitor, each with an id, a date and the monitor's phone number and
 * name. Connection events are removed, rejected or added, and a suggestion also names a sender.
 * Because the hierarchy is sealed, a when expression can match every case without an else branch.
 */
package com.norlero.connect.features.chat.model

import java.util.Date

sealed class MonitorEvent {
    abstract val eventId: Long
    abstract val date: Date
    abstract val monitorPhoneNumber: String
    abstract val monitorName: String

    /**
     * Grouping the three connection kinds lets callers match them all with one is check.
     */
    sealed class Connection : MonitorEvent() {
        data class Removed(
            override val eventId: Long,
            override val date: Date,
            override val monitorPhoneNumber: String,
            override val monitorName: String,
        ) : Connection()

        data class Rejected(
            override val eventId: Long,
            override val date: Date,
            override val monitorPhoneNumber: String,
            override val monitorName: String,
        ) : Connection()

        data class Added(
            override val eventId: Long,
            override val date: Date,
            override val monitorPhoneNumber: String,
            override val monitorName: String,
        ) : Connection()
    }

    data class Suggestion(
        override val eventId: Long,
        override val date: Date,
        override val monitorPhoneNumber: String,
        override val monitorName: String,
        val senderPhoneNumber: String,
        val senderName: String,
    ) : MonitorEvent()
}
