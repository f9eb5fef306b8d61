/*
 * Reads and writes the SQLite "connections" table through BriteDatabase, converting between rows
 * and Connection objects. The getters are live queries that emit again whenever the table changes
 * through brite, except getConnectionWithPhone, which takes a single result. syncConnections
 * compares the stored rows with a remote list and applies deletes, inserts and updates inside one
 * transaction. Writes find a row by phone number together with the wearer flag. Booleans are
 * stored as 1/0 and enum states as their ordinals, and toEntity and toContentValues have to stay
 * consistent on this.
 */
package com.norlero.connect.features.connections.datasource.local

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE
import android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE
import com.norlero.connect.common.prefs.Persistency
import com.norlero.connect.common.util.Optional
import com.norlero.connect.features.connections.model.AccountState
import com.norlero.connect.features.connections.model.AccountType
import com.norlero.connect.features.connections.model.Connection
import com.norlero.connect.features.connections.model.ConnectionState
import com.norlero.connect.features.connections.model.Contact
import com.norlero.connect.features.connections.model.WearerType
import com.norlero.connect.features.connections.util.ConnectionsDiff
import com.norlero.connect.features.connections.util.evaluateConnectionDiff
import com.squareup.sqlbrite3.BriteDatabase
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import timber.log.Timber

class ConnectionLocalDataSource(private val brite: BriteDatabase) {

    /**
     * Because createQuery is bound to the "connections" table, each write made through brite
     * produces a fresh list. BUFFER keeps every emission for slow consumers rather than dropping
     * any.
     */
    fun getConnections(): Flowable<List<Connection>> = brite
        .createQuery(
            "connections", """SELECT * FROM connections ORDER BY c_user_id"""
        )
        .mapToList { toEntity(it) }
        .toFlowable(BackpressureStrategy.BUFFER)

    /**
     * Passing false drops the state filter, so pending or other non-accepted wearers are included.
     * The state is compared by ordinal, matching what toContentValues stores.
     */
    fun getWearerConnections(onlyAccepted: Boolean = true): Flowable<List<Connection>> = brite
        .createQuery(
            "connections",
            """SELECT * FROM connections
            WHERE c_is_wearer = 1
            ${if (onlyAccepted) "AND c_connection_state = ${ConnectionState.ACCEPTED.ordinal}" else ""}
            ORDER BY c_user_id"""
        )
        .mapToList { toEntity(it) }
        .toFlowable(BackpressureStrategy.BUFFER)

    /**
     * Emits an empty Optional while no accepted wearer has this id, and emits again after any
     * table change.
     */
    fun getWearerConnection(wearerId: Long): Flowable<Optional<Connection>> = brite
        .createQuery(
            "connections",
            """SELECT * FROM connections
            WHERE c_is_wearer = 1
            AND c_connection_state = ${ConnectionState.ACCEPTED.ordinal}
            AND c_user_id = ?
            ORDER BY c_user_id""",
            wearerId
        )
        .mapToList { toEntity(it) }
        .map { Optional.from(it.firstOrNull()) }
        .toFlowable(BackpressureStrategy.BUFFER)

    /**
     * take(1) turns the live query into a single lookup of the current state. An empty result
     * gives an empty Optional rather than an error.
     */
    fun getConnectionWithPhone(phoneNumber: String, isWearer: Boolean): Single<Optional<Connection>> =
        brite.createQuery(
            "connections",
            """SELECT * FROM connections
            WHERE c_phone = ?
            AND c_is_wearer = ${if (isWearer) 1 else 0}""",
            phoneNumber
        )
            .mapToList { toEntity(it) }
            .map { Optional.from(it.firstOrNull()) }
            .take(1L)
            .singleOrError()

    /**
     * markSuccessful is reached only after all three steps have finished, and end always runs in
     * finally. An exception in any step therefore ends the transaction without marking it
     * successful, and the error reaches the Single's subscriber. Steps run in order: deletes, then
     * inserts, then updates.
     */
    fun syncConnections(remoteConnections: List<Connection>): Single<ConnectionsDiff> = Single.fromCallable {
        val transaction = brite.newTransaction()

        return@fromCallable try {
            val localConnections: List<Connection> = brite
                .query("SELECT * FROM connections")
                .use(::toEntities)

            val diff = evaluateConnectionDiff(
                localConnections,
                remoteConnections
            )

            if (diff.deleted.isNotEmpty()) {
                Timber.d("Deleting ${diff.deleted}")
                diff.deleted.deleteConnections()
            }

            if (diff.added.isNotEmpty()) {
                Timber.d("Adding ${diff.added}")
                diff.added.insertConnections()
            }

            if (diff.updated.isNotEmpty()) {
                Timber.d("Updating ${diff.updated}")
                // Only the new side of each pair is written.
                diff.updated.map { it.to }.updateConnections()
            }

            transaction.markSuccessful()
            diff
        } finally {
            transaction.end()
        }
    }

    private fun List<Connection>.insertConnections() {
        forEach { it.insertConnection() }
    }

    private fun Connection.insertConnection() {
        val contentValues = toContentValues()
        // If the row conflicts with a table constraint, the existing row is replaced instead of
        // the insert failing.
        brite.insert("connections", CONFLICT_REPLACE, contentValues)
    }

    private fun List<Connection>.updateConnections() {
        forEach { it.updateConnection() }
    }

    private fun Connection.updateConnection() {
        // The locally edited name is kept
        val contentValues = toContentValues().apply {
            remove("c_name")
        }

        // The row is matched by phone and role, and c_user_id is also written. A negative id set
        // by addConnection therefore takes whatever id the update carries.
        brite.update(
            "connections", CONFLICT_REPLACE, contentValues,
            "c_phone = ? AND c_is_wearer = ?", phoneNumber, if (isWearer) "1" else "0"
        )
    }

    private fun List<Connection>.deleteConnections() {
        forEach { it.deleteConnection() }
    }

    private fun Connection.deleteConnection() {
        // Deletes by the same phone and role pair that updates use, so the user id plays no part
        // in the match.
        brite.delete("connections", "c_phone = ? AND c_is_wearer = ?", phoneNumber, if (isWearer) "1" else "0")
    }

    fun editName(phoneNumber: String, name: String): Completable = Completable.fromAction {
        val contentValues = ContentValues(1)
            .apply {
                put("c_name", name)
            }
        // Matches by phone alone, so both a wearer row and a monitor row with that number are
        // renamed. A conflicting update is skipped instead of raising an error.
        brite.update("connections", CONFLICT_IGNORE, contentValues, "c_phone = ?", phoneNumber)
    }

    /**
     * The new connection takes the opposite role to the current profile. A wearer's monitor starts
     * accepted, a monitor's wearer starts pending. Until a sync brings the server's user id, each
     * added row gets a negative id of its own, so rows added before a sync don't replace each other.
     */
    fun addConnection(contact: Contact): Completable = Completable.fromAction {
        val isWearer = Persistency.isWearerProfile
        // Worked ids: if the smallest id is 12, minOf(12, 0) - 1 gives -1. If it is -3, the new id
        // is -4.
        Connection(
            userId = brite.query("SELECT MIN(c_user_id) FROM connections").use { it.moveToFirst(); minOf(it.getLong(0), 0L) - 1 },
            name = contact.name,
            phoneNumber = contact.phone,
            bandId = null,
            accountType = if (isWearer) AccountType.monitor else AccountType.wearer,
            accountState = AccountState.UNREGISTERED,
            connectionState = if (isWearer) ConnectionState.ACCEPTED else ConnectionState.PENDING,
            isAccountSuspended = false,
            wearerType = WearerType.Band
        ).insertConnection()
    }

    /**
     * Reads the cursor's current row. The stored state integers index the values lists, so each
     * one must be a valid position in them. An unknown wearer type value falls back to Band.
     */
    private fun toEntity(res: Cursor) =
        res.run {
            val userId = getLong(getColumnIndex("c_user_id"))
            val bandId = getString(getColumnIndex("c_band_id"))
            val name = getString(getColumnIndex("c_name"))
            val phone = getString(getColumnIndex("c_phone"))
            val accountState = getInt(getColumnIndex("c_account_state"))
            val connectionState = getInt(getColumnIndex("c_connection_state"))
            val isWearer = getInt(getColumnIndex("c_is_wearer")) == 1
            val isAccountSuspended = getInt(getColumnIndex("c_is_acc_suspended")) == 1
            val wearerType = getInt(getColumnIndex("c_wearer_type"))

            Connection(
                userId = userId,
                name = name,
                phoneNumber = phone,
                bandId = bandId,
                accountType = if (isWearer) AccountType.wearer else AccountType.monitor,
                accountState = AccountState.values[accountState],
                connectionState = ConnectionState.values[connectionState],
                isAccountSuspended = isAccountSuspended,
                wearerType = WearerType.from(wearerType) ?: WearerType.Band
            )
        }

    /**
     * Writes all nine columns, including c_user_id and c_name. updateConnection removes the name
     * afterwards, and insertConnection keeps it.
     */
    private fun Connection.toContentValues() =
        ContentValues(9).also {
            it.put("c_user_id", userId)
            it.put("c_band_id", bandId)
            it.put("c_name", name)
            it.put("c_phone", phoneNumber)
            it.put("c_is_wearer", if (isWearer) 1 else 0)
            it.put("c_account_state", accountState.ordinal)
            it.put("c_connection_state", connectionState.ordinal)
            it.put("c_is_acc_suspended", if (isAccountSuspended) 1 else 0)
            it.put("c_wearer_type", wearerType.value)
        }

    /**
     * A freshly queried cursor starts before its first row, so moveToNext visits every row. An
     * empty result gives an empty list.
     */
    private fun toEntities(res: Cursor): List<Connection> = mutableListOf<Connection>().also {
        while (res.moveToNext()) {
            it += toEntity(res)
        }
    }
}
