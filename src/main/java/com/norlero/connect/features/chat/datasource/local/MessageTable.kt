/*
 * Names the messages table's columns and builds its creation SQL, plus a migration script into
 * that schema.
 */
package com.norlero.connect.features.chat.datasource.local

object MessageTable {
    const val TABLE = "messages"

    const val MESSAGE_ID = "m_message_id"
    const val WEARER_ID = "m_wearer_id"
    const val CONTENT = "m_content"
    const val SENDER_PHONE = "m_sender_phone"
    const val SENDER_NAME = "m_sender_name"
    const val DATE = "m_date"
    const val STATE = "m_state"
    const val LOCAL_ID = "m_local_id"


    val createTable: String
        get() = """CREATE TABLE $TABLE(
        $MESSAGE_ID LONG PRIMARY KEY ON CONFLICT REPLACE,
        $WEARER_ID INTEGER,
        $CONTENT TEXT,
        $SENDER_PHONE TEXT,
        $SENDER_NAME TEXT,
        $DATE LONG,
        $STATE INTEGER DEFAULT 0,
        $LOCAL_ID INTEGER UNIQUE ON CONFLICT REPLACE
        )"""

    /**
     * Renames the old table, creates the current schema, copies the rows with state 0 and a null
     * local id, then drops the copy. The statements are joined by semicolons in one string.
     */
    val migrateToLocalQuery: String
        get() = """
        ALTER TABLE $TABLE RENAME TO TMP_$TABLE;
        $createTable;
        INSERT INTO $TABLE SELECT $MESSAGE_ID, $WEARER_ID, $CONTENT, $SENDER_PHONE, $SENDER_NAME, $DATE, 0, null FROM TMP_$TABLE;
        DROP TABLE TMP_$TABLE"""
}
