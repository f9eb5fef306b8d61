/*
 * Reads a wearer's chat history as a live list of ChatEvent values. One query joins the chat
 * events table to the messages, alerts, buzzes and monitor event tables. Each row then becomes an
 * event according to its type column: toChatEvent picks a converter, and toAlert and
 * toMonitorEvent each branch once more. Rows with an unknown type or monitor event type become
 * null and are dropped before the list is sorted again by the comparator.
 */
package com.norlero.connect.features.chat.datasource.local

import android.database.Cursor
import com.norlero.connect.features.alert.model.AlertType
import com.norlero.connect.features.chat.datasource.local.ChatEventTable.ALERT_ID
import com.norlero.connect.features.chat.datasource.local.ChatEventTable.BUZZ_ID
import com.norlero.connect.features.chat.datasource.local.ChatEventTable.DATE
import com.norlero.connect.features.chat.datasource.local.ChatEventTable.MESSAGE_ID
import com.norlero.connect.features.chat.datasource.local.ChatEventTable.MONITOR_EVENT_ID
import com.norlero.connect.features.chat.datasource.local.ChatEventTable.TABLE
import com.norlero.connect.features.chat.datasource.local.ChatEventTable.TYPE
import com.norlero.connect.features.chat.datasource.local.ChatEventTable.WEARER_ID
import com.norlero.connect.features.chat.model.ChatEvent
import com.norlero.connect.features.chat.model.Message
import com.norlero.connect.features.chat.model.MessageState
import com.squareup.sqlbrite3.BriteDatabase
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import java.util.Date

class ChatEventLocalDataSource(private val brite: BriteDatabase) {

    /**
     * Returns chat history, chat events are ordered in descending order (newest at first).
     */
    fun getChatEvents(wearerId: Long, limit: Int): Flowable<List<ChatEvent>> {
        // Each chat event row carries the id of only one source, so the LEFT JOINs leave the other
        // tables' columns null, and the type column says which set to read. LIMIT is applied
        // before unknown rows are filtered out, so the list can be shorter than limit.
        val q = """
            SELECT *
            FROM $TABLE
            LEFT JOIN messages ON $MESSAGE_ID = m_message_id
            LEFT JOIN alerts ON $ALERT_ID = a_alert_id
            LEFT JOIN ${BuzzTable.TABLE} ON $BUZZ_ID = ${BuzzTable.BUZZ_ID}
            LEFT JOIN chat_monitor_events ON $MONITOR_EVENT_ID = cm_event_id
            WHERE $WEARER_ID = ?1
            ORDER BY $DATE DESC
            LIMIT ?2"""
        // The query watches only the chat events table, so it runs again when that table is
        // reported as changed, not when only a joined table changes. LATEST keeps just the newest
        // list for a slow subscriber. The final sort falls back to class name because ids come
        // from different tables and can repeat: a message and a pending alert that share id 5 and
        // the same date are ordered by their class names, descending.
        return brite.createQuery(TABLE, q, wearerId, limit)
            .mapToList {
                it.toChatEvent(wearerId)
            }
            .toFlowable(BackpressureStrategy.LATEST)
            .map { list ->
                list.filterNotNull().sortedWith(comparator)
            }
    }

    /**
     * Messages and alerts with the same timestamp will be ordered by id.
     */
    private val comparator: Comparator<ChatEvent> =
        compareByDescending<ChatEvent> { it.date }
            .thenByDescending { it.id }
            .thenByDescending { it.javaClass.canonicalName }

    private fun Cursor.toChatEvent(wearerId: Long): ChatEvent? {

        // TYPE holds a ChatEventType code that is written alongside the source row, as updateBuzz
        // does for buzzes.
        val typeInt = getInt(getColumnIndex(TYPE))

        return when (typeInt) {
            ChatEventType.message.type -> toMessage()
            ChatEventType.alert.type -> toAlert(wearerId)
            ChatEventType.buzz.type -> toBuzz(wearerId)
            ChatEventType.monitorEvent.type -> toMonitorEvent(wearerId)
            else -> null
        }
    }

    private fun Cursor.toMessage(): ChatEvent {
        val messageId = getLong(getColumnIndex("m_message_id"))
        val message = getString(getColumnIndex("m_content"))
        val senderPhone = getString(getColumnIndex("m_sender_phone"))
        val senderName = getString(getColumnIndex("m_sender_name"))
        val date = getLong(getColumnIndex("m_date"))
        val state = getInt(getColumnIndex("m_state"))
        val localId = getLong(getColumnIndex("m_local_id"))
        // A stored state that MessageState does not recognise falls back to pending instead of
        // failing.
        return ChatEvent.Message(
            Message(
                messageId = messageId,
                content = message,
                date = Date(date),
                senderPhoneNumber = senderPhone,
                senderName = senderName,
                state = MessageState.from(state) ?: MessageState.pending,
                localId = localId
            )
        )
    }

    private fun Cursor.toAlert(wearerId: Long): ChatEvent {
        // A null cleared date marks an alert that is still open; otherwise the alert is read as
        // cleared.
        return if (isNull(getColumnIndex("a_cleared_date")))
            this.toPendingAlert(wearerId)
        else
            this.toClearedAlert(wearerId)
    }

    private fun Cursor.toPendingAlert(wearerId: Long): ChatEvent {
        val alertId = getLong(getColumnIndex("a_alert_id"))
        // The stored type is used as an index into AlertType.values, so it must lie within that
        // collection's bounds.
        val type = getInt(getColumnIndex("a_type"))
        val creationDate = getLong(getColumnIndex("a_creation_date"))
        return ChatEvent.PendingAlert(
            id = alertId,
            date = Date(creationDate),
            type = AlertType.values[type],
            wearerId = wearerId
        )
    }

    private fun Cursor.toClearedAlert(wearerId: Long): ChatEvent {
        // The event date is the clearance time, so a cleared alert sorts by when it was cleared,
        // and its creation time goes to createdDate. A missing clearer phone or name becomes an
        // empty string.
        return ChatEvent.ClearedAlert(
            id = getLong(getColumnIndex("a_alert_id")),
            date = Date(getLong(getColumnIndex("a_cleared_date"))),
            type = AlertType.values[getInt(getColumnIndex("a_type"))],
            wearerId = wearerId,
            createdDate = Date(getLong(getColumnIndex("a_creation_date"))),
            clearedByPhone = getString(getColumnIndex("a_cleared_by_phone")) ?: "",
            clearedByName = getString(getColumnIndex("a_cleared_by_name")) ?: ""
        )
    }

    private fun Cursor.toBuzz(wearerId: Long): ChatEvent {
        // Buzz columns are read through BuzzTable's constants, the same names that the buzz writer
        // fills.
        val buzzId = getLong(getColumnIndex(BuzzTable.BUZZ_ID))
        val date = getLong(getColumnIndex(BuzzTable.DATE))
        val senderPhone = getString(getColumnIndex(BuzzTable.SENDER_PHONE))
        val senderName = getString(getColumnIndex(BuzzTable.SENDER_NAME))
        return ChatEvent.Buzz(
            id = buzzId,
            date = Date(date),
            wearerId = wearerId,
            senderPhone = senderPhone,
            senderName = senderName
        )
    }

    private fun Cursor.toMonitorEvent(wearerId: Long): ChatEvent? {
        val eventTypeInt = getInt(getColumnIndex("cm_event_type"))
        // A monitor event type that is not recognised yields null, which drops the row from the
        // list.
        val eventType = MonitorEventType.from(eventTypeInt) ?: return null
        return when (eventType) {
            MonitorEventType.Suggestion -> toSuggestMonitor(wearerId)
            MonitorEventType.ConnectionAdded, MonitorEventType.ConnectionRemoved,
            MonitorEventType.ConnectionRejected -> toConnectionChange(wearerId, eventType)
        }
    }

    private fun Cursor.toSuggestMonitor(wearerId: Long): ChatEvent {
        return ChatEvent.SuggestMonitor(
            id = getLong(getColumnIndex("cm_event_id")),
            date = Date(getLong(getColumnIndex("cm_date"))),
            wearerId = wearerId,
            monitorPhone = getString(getColumnIndex("cm_monitor_phone_number")),
            monitorName = getString(getColumnIndex("cm_monitor_name")),
            senderPhone = getString(getColumnIndex("cm_sender_phone_number")),
            senderName = getString(getColumnIndex("cm_sender_name"))
        )
    }

    private fun Cursor.toConnectionChange(wearerId: Long, eventType: MonitorEventType): ChatEvent {
        val id = getLong(getColumnIndex("cm_event_id"))
        val date = Date(getLong(getColumnIndex("cm_date")))
        val phoneNumber = getString(getColumnIndex("cm_monitor_phone_number"))
        val name = getString(getColumnIndex("cm_monitor_name"))

        return when (eventType) {
            // All three connection kinds read the same monitor columns and differ only in the
            // subtype built.
            MonitorEventType.ConnectionAdded -> ChatEvent.Connection.Added(id, date, wearerId, phoneNumber, name)
            MonitorEventType.ConnectionRemoved -> ChatEvent.Connection.Removed(id, date, wearerId, phoneNumber, name)
            MonitorEventType.ConnectionRejected -> ChatEvent.Connection.Rejected(id, date, wearerId, phoneNumber, name)
            // toMonitorEvent routes Suggestion to toSuggestMonitor, so this branch only keeps the
            // when exhaustive.
            MonitorEventType.Suggestion -> throw IllegalStateException("Unreachable event type")
        }
    }

}
