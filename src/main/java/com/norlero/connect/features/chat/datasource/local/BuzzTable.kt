/*
 * Names the buzzes table and its columns and builds its CREATE statement; the date is stored as
 * epoch milliseconds, and a repeated buzz id replaces the existing row.
 */
package com.norlero.connect.features.chat.datasource.local

object BuzzTable {
    const val TABLE = "buzzes"

    const val BUZZ_ID = "b_buzz_id"
    const val WEARER_ID = "b_wearer_id"
    const val DATE = "b_date"
    const val SENDER_PHONE = "b_sender_phone"
    const val SENDER_NAME = "b_sender_name"

    val createTable: String get() = "CREATE TABLE $TABLE(" +
        "\n        $BUZZ_ID INTEGER PRIMARY KEY ON CONFLICT REPLACE," +
        "\n        $WEARER_ID INTEGER," +
        "\n        $DATE LONG," +
        "\n        $SENDER_PHONE TEXT," +
        "\n        $SENDER_NAME TEXT\n        )"
}
