/*
 * Names the alerts table and its columns and holds its CREATE TABLE statement. Types, states and
 * dates are stored as integers, and a row with an existing alert id replaces the old one on
 * conflict.
 */
package com.norlero.connect.features.alert.datasource.local

object AlertTable {

    const val TABLE = "alerts"
    const val ALERT_ID = "a_alert_id"
    const val WEARER_ID = "a_wearer_id"
    const val TYPE = "a_type"
    const val STATE = "a_state"
    const val CREATION_DATE = "a_creation_date"
    const val CLEARED_BY_PHONE = "a_cleared_by_phone"
    const val CLEARED_BY_NAME = "a_cleared_by_name"
    const val CLEARED_DATE = "a_cleared_date"

    val createTable = """CREATE TABLE $TABLE(
        $ALERT_ID INTEGER,
        $WEARER_ID INTEGER,
        $TYPE INTEGER,
        $STATE INTEGER,
        $CREATION_DATE LONG,
        $CLEARED_BY_PHONE TEXT,
        $CLEARED_BY_NAME TEXT,
        $CLEARED_DATE LONG,
        UNIQUE ($ALERT_ID) ON CONFLICT REPLACE
        )"""
}
