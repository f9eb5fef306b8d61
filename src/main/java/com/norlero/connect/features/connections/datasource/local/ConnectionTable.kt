/*
 * Defines the local connections table as column-name constants plus SQL text built from them: one
 * CREATE statement for new tables and two ALTER statements that add single columns to tables
 * created before those columns existed.
 */
package com.norlero.connect.features.connections.datasource.local

object ConnectionTable {
    const val TABLE = "connections"

    const val USER_ID = "c_user_id"
    const val NAME = "c_name"
    const val PHONE = "c_phone"
    const val BAND_ID = "c_band_id"
    const val IS_WEARER = "c_is_wearer"
    const val ACCOUNT_STATE = "c_account_state"
    const val CONNECTION_STATE = "c_connection_state"
    const val IS_ACC_SUSPENDED = "c_is_acc_suspended"
    const val WEARER_TYPE = "c_wearer_type"

    /**
     * ON CONFLICT REPLACE means inserting a row whose (user id, wearer flag) pair is already
     * stored deletes the old row and keeps the new one, so one user id can appear twice only with
     * different wearer flags.
     */
    val createTable: String get() {
        return "CREATE TABLE $TABLE(\n" +
                "        $USER_ID INTEGER,\n" +
                "        $NAME TEXT,\n" +
                "        $PHONE TEXT,\n" +
                "        $BAND_ID TEXT,\n" +
                "        $IS_WEARER INTEGER,\n" +
                "        $ACCOUNT_STATE INTEGER,\n" +
                "        $CONNECTION_STATE INTEGER,\n" +
                "        $IS_ACC_SUSPENDED INTEGER,\n" +
                "        $WEARER_TYPE INTEGER,\n" +
                "        UNIQUE ($USER_ID, $IS_WEARER) ON CONFLICT REPLACE\n" +
                "        )"
    }

    /**
     * DEFAULT 0 fills rows already stored; createTable already has this column, so this fails
     * on tables it created.
     */
    val addWearerTypeColumn: String get() {
        return "ALTER TABLE ${TABLE} ADD COLUMN $WEARER_TYPE INTEGER DEFAULT 0"
    }

    /**
     * Works like the wearer type statement: existing rows get 0, and it collides with the column
     * createTable already declares.
     */
    val addAccountSuspendedColumn: String get() {
        return "ALTER TABLE ${TABLE} ADD COLUMN $IS_ACC_SUSPENDED INTEGER DEFAULT 0"
    }
}
