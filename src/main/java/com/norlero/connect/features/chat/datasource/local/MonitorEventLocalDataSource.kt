/*
 * Saves a wearer's monitor events into chat_monitor_events and adds a chatevents row for each one.
 * A sync runs in a single transaction, so a failure partway commits none of the events. Each
 * event's subtype decides the stored event-type code, and only suggestions fill the sender
 * columns.
 */
package com.norlero.connect.features.chat.datasource.local

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.norlero.connect.features.chat.model.MonitorEvent
import com.squareup.sqlbrite3.BriteDatabase
import io.reactivex.Completable

class MonitorEventLocalDataSource(
        private val brite: BriteDatabase
) {

    fun syncMonitorEvents(wearerId: Long, events: List<MonitorEvent>): Completable {
        return Completable.fromAction {
            // markSuccessful runs only after all events are written, and end() in finally closes
            // the transaction either way.
            brite.newTransaction().let {
                try {
                    events.forEach { event -> updateEvent(wearerId, event) }
                    it.markSuccessful()
                } finally {
                    it.end()
                }
            }
        }
    }

    private fun updateEvent(wearerId: Long, event: MonitorEvent) {
        val eventValues = event.toContentValues()
                .apply { put(MonitorEventTable.WEARER_ID, wearerId) }
        brite.insert(MonitorEventTable.TABLE, SQLiteDatabase.CONFLICT_REPLACE, eventValues)

        val chatEvent = ContentValues(4).apply {
            put("ce_wearer_id", wearerId)
            put("ce_type", ChatEventType.monitorEvent.type)
            put("ce_date", event.date.time)
            // Links the chatevents row to its monitor event by event id, in the same way message
            // rows use ce_message_id.
            put("ce_monitor_event_id", event.eventId)
        }
        brite.insert("chatevents", SQLiteDatabase.CONFLICT_REPLACE, chatEvent)
    }

    private fun MonitorEvent.toContentValues(): ContentValues {
        return ContentValues().apply {
            put(MonitorEventTable.EVENT_ID, eventId)
            put(MonitorEventTable.DATE, date.time)
            put(MonitorEventTable.MONITOR_NAME, monitorName)
            put(MonitorEventTable.MONITOR_PHONE_NUMBER, monitorPhoneNumber)

            // Connection events leave the sender columns unset, so they hold NULL.
            if (this@toContentValues is MonitorEvent.Suggestion) {
                put(MonitorEventTable.SENDER_PHONE_NUMBER, senderPhoneNumber)
                put(MonitorEventTable.SENDER_NAME, senderName)
            }

            // This when has no else branch, so it compiles only while these four cases cover every
            // MonitorEvent. For example, Connection.Removed maps to ConnectionRemoved and stores
            // 2.
            put(MonitorEventTable.EVENT_TYPE, when (this@toContentValues) {
                is MonitorEvent.Suggestion -> MonitorEventType.Suggestion
                is MonitorEvent.Connection.Added -> MonitorEventType.ConnectionAdded
                is MonitorEvent.Connection.Removed -> MonitorEventType.ConnectionRemoved
                is MonitorEvent.Connection.Rejected -> MonitorEventType.ConnectionRejected
            }.type)
        }
    }
}
