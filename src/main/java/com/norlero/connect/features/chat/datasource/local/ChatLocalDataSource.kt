/*
 * Keeps, for each wearer, the time of the last read chat message in the chat table.
 * markLastReadMessage writes that time, and getLastReadMessageDate streams it back as a Date.
 */
package com.norlero.connect.features.chat.datasource.local

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.norlero.connect.features.chat.datasource.local.ChatTable.LAST_READ_DATE
import com.norlero.connect.features.chat.datasource.local.ChatTable.TABLE
import com.norlero.connect.features.chat.datasource.local.ChatTable.WEARER_ID
import com.squareup.sqlbrite3.BriteDatabase
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import java.util.Date

class ChatLocalDataSource(
        private val brite: BriteDatabase
) {

    /**
     * Runs the insert only when the Completable is subscribed. Through CONFLICT_REPLACE and the
     * table's UNIQUE wearer column, a wearer keeps a single row.
     */
    fun markLastReadMessage(wearerId: Long, date: Date): Completable {
        return Completable.fromAction {
            ContentValues(2).let {
                it.put(LAST_READ_DATE, date.time)
                it.put(WEARER_ID, wearerId)
                brite.insert(TABLE, SQLiteDatabase.CONFLICT_REPLACE, it)
            }
        }
    }

    fun getLastReadMessageDate(userId: Long): Flowable<Date> {
        // Naming the messages table as a trigger makes the query run again on message writes as
        // well as chat writes.
        return brite.createQuery(listOf(TABLE, MessageTable.TABLE), "SELECT * FROM $TABLE WHERE $WEARER_ID = ?", userId)
                .mapToList { Date(it.getLong(it.getColumnIndex(LAST_READ_DATE))) }
                .map { it.firstOrNull() ?: Date(0) }
                .toFlowable(BackpressureStrategy.BUFFER)
    }
}
