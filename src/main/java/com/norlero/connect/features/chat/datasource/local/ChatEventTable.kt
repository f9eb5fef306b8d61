/*
 * Defines the chat events table, a timeline index with one row per message, alert, buzz or monitor
 * event. Each row fills one of four unique foreign-key columns. Inserting another event for the
 * same source therefore replaces the existing row, and deleting the source row cascades to its
 * event.
 */
package com.norlero.connect.features.chat.datasource.local

object ChatEventTable {
    const val TABLE = "chatevents"

    const val WEARER_ID = "ce_wearer_id"
    const val TYPE = "ce_type"
    const val DATE = "ce_date"
    const val MESSAGE_ID = "ce_message_id"
    const val ALERT_ID = "ce_alert_id"
    const val BUZZ_ID = "ce_buzz_id"
    const val MONITOR_EVENT_ID = "ce_monitor_event_id"

    val createTable: String get() = "CREATE TABLE $TABLE(" +
        "\n        $WEARER_ID INTEGER," +
        "\n        $DATE LONG," +
        "\n        $TYPE INTEGER," +
        "\n        $MESSAGE_ID LONG UNIQUE ON CONFLICT REPLACE REFERENCES messages(m_message_id) ON DELETE CASCADE," +
        "\n        $ALERT_ID LONG UNIQUE ON CONFLICT REPLACE REFERENCES alerts(a_alert_id) ON DELETE CASCADE," +
        "\n        $BUZZ_ID LONG UNIQUE ON CONFLICT REPLACE REFERENCES ${BuzzTable.TABLE}(${BuzzTable.BUZZ_ID}) ON DELETE CASCADE," +
        "\n        $MONITOR_EVENT_ID LONG UNIQUE ON CONFLICT REPLACE REFERENCES chat_monitor_events(cm_event_id) ON DELETE CASCADE" +
        "\n        )"
}
