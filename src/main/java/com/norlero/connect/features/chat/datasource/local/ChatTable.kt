/*
 * Holds the chat table's name, its columns and its creation SQL, in which one row per wearer is
 * kept.
 */
package com.norlero.connect.features.chat.datasource.local

object ChatTable {
    const val TABLE = "chat"

    const val WEARER_ID = "ch_wearer_id"
    const val LAST_READ_DATE = "ch_last_read_date"

    val createTable: String
        get() = """CREATE TABLE $TABLE(
        $WEARER_ID INTEGER,
        $LAST_READ_DATE LONG,
        UNIQUE ($WEARER_ID) ON CONFLICT REPLACE
        )"""
}
