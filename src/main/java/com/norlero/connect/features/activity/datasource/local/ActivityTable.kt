/*
 * Names the activity table and its columns and holds its creation SQL.
 */
package com.norlero.connect.features.activity.datasource.local

object ActivityTable {

    const val TABLE = "activity"
    const val ID = "ac_id"
    const val DATE = "ac_date"
    const val ACTIVITY = "ac_activity"
    const val UPLOADED = "ac_uploaded"
    const val BATTERY = "ac_battery"
    const val CHARGING = "ac_charging"

    /**
     * Date is unique with replace, so an insert at an existing date overwrites that row; uploaded
     * defaults to 0, so new rows are pending.
     */
    val createTable = """CREATE TABLE $TABLE(
        $ID INTEGER PRIMARY KEY,
        $DATE LONG,
        $ACTIVITY INTEGER,
        $UPLOADED INTEGER DEFAULT 0,
        $BATTERY INTEGER DEFAULT 0,
        $CHARGING INTEGER DEFAULT 0,
        UNIQUE ($DATE) ON CONFLICT REPLACE
        )"""

}
