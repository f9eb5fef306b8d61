/*
 * Stores a wearer's chat messages in the messages table and adds a matching chatevents row for
 * each through updateMessage. The sync and temporary-save methods wrap those inserts in a
 * transaction. markSuccessful is reached only after every insert, and end() runs in finally, so a
 * throw leaves the transaction uncommitted. getLastMessageDate reads back the newest stored
 * message date.
 */
package com.norlero.connect.features.chat.datasource.local

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.features.chat.model.Message
import com.norlero.connect.features.chat.model.MessageState
import com.squareup.sqlbrite3.BriteDatabase
import io.reactivex.Completable
import io.reactivex.Single
import java.util.Date

class MessageLocalDataSource(
        private val brite: BriteDatabase
) {

    fun getLastMessageDate(wearerId: Long): Single<Date> {
        return Single.fromCallable {
            // Stays 0 when the wearer has no messages, so the result is then the epoch.
            var date = 0L
            val query = """SELECT ${MessageTable.DATE} FROM ${MessageTable.TABLE}
            WHERE ${MessageTable.WEARER_ID} = $wearerId
            ORDER BY ${MessageTable.DATE} DESC
            LIMIT 1
            """
            // use closes the cursor even if reading throws.
            brite.query(query).use { cursor ->
                if (cursor.moveToFirst()) {
                    date = cursor.getLong(cursor.getColumnIndex(MessageTable.DATE))
                }
            }
            Date(date)
        }
    }

    fun syncMessages(wearerId: Long, messages: List<Message>): Completable {
        return Completable.fromAction {
            val transaction = brite.newTransaction()
            try {
                // One transaction for the whole list, so a failure partway commits none of it.
                messages.forEach { updateMessage(wearerId, it) }
                transaction.markSuccessful()
            } finally {
                transaction.end()
            }
        }
    }

    fun saveTemporaryMessage(chatWearerId: Long, content: String): Single<Message> {
        return Single.fromCallable {
            // The clock value serves as the local id, and its negation as the message id. For
            // example, localId 5000 gives messageId -5000.
            val localId = System.currentTimeMillis()
            // New messages start as pending, with sender phone and name taken from the stored
            // profile.
            val message = Message(-localId, content, Persistency.profilePhone, Persistency.profileName, Date(), MessageState.pending, localId)

            val transaction = brite.newTransaction()
            try {
                updateMessage(chatWearerId, message)
                transaction.markSuccessful()
            } finally {
                transaction.end()
            }
            message
        }
    }

    /**
     * Same write as the overload above, but the caller supplies the complete Message, and nothing
     * is emitted.
     */
    fun saveTemporaryMessage(chatWearerId: Long, message: Message): Completable {
        return Completable.fromAction {
            val transaction = brite.newTransaction()
            try {
                updateMessage(chatWearerId, message)
                transaction.markSuccessful()
            } finally {
                transaction.end()
            }
        }
    }

    /**
     * This method opens no transaction itself; the callers in this class wrap it in one.
     */
    fun updateMessage(wearerId: Long, message: Message) {
        val messageValues = message.toContentValues()
                .apply { put(MessageTable.WEARER_ID, wearerId) }
        // The schema replaces on conflict for both message id and local id. An insert that carries
        // an existing local id with a new message id therefore removes the older row.
        brite.insert(MessageTable.TABLE, SQLiteDatabase.CONFLICT_REPLACE, messageValues)

        val chatEvent = ContentValues(4).apply {
            put("ce_wearer_id", wearerId)
            put("ce_type", ChatEventType.message.type)
            put("ce_date", message.date.time)
            put("ce_message_id", message.messageId)
        }
        // A conflict with any chatevents constraint replaces the existing row instead of aborting.
        brite.insert("chatevents", SQLiteDatabase.CONFLICT_REPLACE, chatEvent)
    }

    private fun Message.toContentValues(): ContentValues {
        return ContentValues().apply {
            put(MessageTable.MESSAGE_ID, messageId)
            put(MessageTable.CONTENT, content)
            put(MessageTable.SENDER_PHONE, senderPhoneNumber)
            put(MessageTable.SENDER_NAME, senderName)
            put(MessageTable.DATE, date.time)
            put(MessageTable.STATE, state.value)
            put(MessageTable.LOCAL_ID, localId)
        }
    }
}
