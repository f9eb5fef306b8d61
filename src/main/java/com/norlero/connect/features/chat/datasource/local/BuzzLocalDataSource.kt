/*
 * Writes buzzes into local SQLite through a BriteDatabase, and pairs each buzz row with a chat
 * event row so the buzz shows up in a wearer's chat history. syncBuzzes runs repeated updateBuzz
 * calls inside one transaction, while updateBuzz called on its own makes two separate inserts.
 * toContentValues fills every buzz column except the wearer id, which updateBuzz adds afterwards.
 */
package com.norlero.connect.features.chat.datasource.local

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.norlero.connect.features.chat.datasource.local.BuzzTable.BUZZ_ID
import com.norlero.connect.features.chat.datasource.local.BuzzTable.DATE
import com.norlero.connect.features.chat.datasource.local.BuzzTable.SENDER_NAME
import com.norlero.connect.features.chat.datasource.local.BuzzTable.SENDER_PHONE
import com.norlero.connect.features.chat.datasource.local.BuzzTable.TABLE
import com.norlero.connect.features.chat.datasource.local.BuzzTable.WEARER_ID
import com.norlero.connect.features.chat.model.Buzz
import com.squareup.sqlbrite3.BriteDatabase
import io.reactivex.Completable

class BuzzLocalDataSource(private val brite: BriteDatabase) {

    fun syncBuzzes(wearerId: Long, buzzes: List<Buzz>): Completable {
        // Nothing is written until the Completable is subscribed, and an empty list commits an
        // empty transaction.
        return Completable.fromAction {
            brite.newTransaction().run {
                try {
                    buzzes.forEach { buzz -> updateBuzz(wearerId, buzz) }
                    // This is reached only when every insert succeeded; if one throws, end() runs
                    // without it and the whole batch is rolled back.
                    markSuccessful()
                } finally {
                    end()
                }
            }
        }
    }

    fun updateBuzz(wearerId: Long, buzz: Buzz) {
        val buzzContentValues = buzz.toContentValues()
        buzzContentValues.put(WEARER_ID, wearerId)
        // Replace on conflict means that syncing a buzz again with the same id overwrites the old
        // row instead of failing.
        brite.insert(TABLE, SQLiteDatabase.CONFLICT_REPLACE, buzzContentValues)

        val chatEventContentValues = ContentValues(4)
        chatEventContentValues.put(ChatEventTable.WEARER_ID, wearerId)
        chatEventContentValues.put(ChatEventTable.TYPE, ChatEventType.buzz.type)
        chatEventContentValues.put(ChatEventTable.DATE, buzz.date.time)
        chatEventContentValues.put(ChatEventTable.BUZZ_ID, buzz.buzzId)
        // The chat event's buzz id column is unique with replace on conflict, so a repeated sync
        // also replaces this row rather than duplicating it.
        brite.insert(ChatEventTable.TABLE, SQLiteDatabase.CONFLICT_REPLACE, chatEventContentValues)
    }

    private fun Buzz.toContentValues(): ContentValues {
        val contentValues = ContentValues(5)
        contentValues.put(BUZZ_ID, buzzId)
        contentValues.put(SENDER_PHONE, senderPhoneNumber)
        contentValues.put(SENDER_NAME, senderName)
        contentValues.put(DATE, date.time)
        return contentValues
    }
}
