/*
 * Names the chat_monitor_events columns and builds its schema, along with a migration that adds
 * the table and rebuilds chatevents with one more column.
 */
package com.norlero.connect.features.chat.datasource.local

object MonitorEventTable {
    const val TABLE = "chat_monitor_events"

    const val EVENT_ID = "cm_event_id"
    const val MONITOR_NAME = "cm_monitor_name"
    const val MONITOR_PHONE_NUMBER = "cm_monitor_phone_number"
    const val WEARER_ID = "cm_wearer_id"
    const val DATE = "cm_date"
    const val SENDER_ID = "cm_sender_id"
    const val SENDER_NAME = "cm_sender_name"
    const val SENDER_PHONE_NUMBER = "cm_sender_phone_number"
    const val EVENT_TYPE = "cm_event_type"

    /**
     * Monitor name, phone, type, wearer and date are NOT NULL, so an insert without them fails.
     * Sender columns are nullable for non-suggestion events.
     */
    val createTable: String
        get() = """CREATE TABLE $TABLE(
        $EVENT_ID INTEGER PRIMARY KEY ON CONFLICT REPLACE,
        $MONITOR_NAME TEXT NOT NULL,
        $MONITOR_PHONE_NUMBER TEXT NOT NULL,
        $EVENT_TYPE INTEGER NOT NULL,
        $WEARER_ID INTEGER NOT NULL,
        $DATE LONG NOT NULL,
        $SENDER_ID INTEGER,
        $SENDER_NAME TEXT,
        $SENDER_PHONE_NUMBER TEXT
    )"""

    /**
     * The INSERT lists no target columns, so the six copied columns plus the trailing null must
     * match the order of the recreated chatevents table. The old rows get NULL in the added
     * column.
     */
    val addTable: String
        get() = """
        $createTable;
        ALTER TABLE chatevents RENAME TO TMP_chatevents;
        ${ChatEventTable.createTable};
        INSERT INTO chatevents SELECT ce_wearer_id, ce_date, ce_type, ce_message_id, ce_alert_id, ce_buzz_id, null FROM TMP_chatevents;
        DROP TABLE TMP_chatevents
    """
}
