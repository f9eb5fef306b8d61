/*
 * Checks that evaluateConnectionChanges turns the result of syncing a full connection list into
 * the local store into one change event per affected connection. Each event is rendered as its
 * class's simple name plus the phone number. The same store is used for every sync, so each
 * assertion depends on the state left by the syncs before it. Whether a connection counts as new,
 * changed or deleted is judged against the list stored by the previous call.
 */
package com.norlero.connect.data

import com.norlero.connect.features.connections.ConnectionRepository
import com.norlero.connect.features.connections.model.AccountState
import com.norlero.connect.features.connections.model.AccountType
import com.norlero.connect.features.connections.model.Connection
import com.norlero.connect.features.connections.model.ConnectionState
import com.norlero.connect.features.connections.model.WearerType
import com.norlero.connect.features.connections.util.evaluateConnectionChanges
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.standalone.KoinComponent
import org.koin.standalone.get
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConnectionChangesTest : KoinComponent {
    /**
     * One local source, taken from the Koin-provided repository, serves every sync in the test,
     * which is why earlier syncs shape later results.
     */
    private val local = get<ConnectionRepository>().localSource

    /**
     * The id is the phone's length, so "+1" gets id 2, "+22" id 3 and "+333" id 4. The name is "N"
     * plus the phone, and the remaining fields are fixed to a band wearer type and a false flag.
     */
    private fun connection(phone: String, state: ConnectionState, account: AccountState = AccountState.VERIFIED, type: AccountType = AccountType.wearer) =
        Connection(phone.length.toLong(), "N$phone", phone, null, type, account, state, false, WearerType.Band)

    /**
     * Blocks on the Single from syncConnections, so the store is updated before the changes are
     * evaluated. Each call passes the complete list, so a connection left out is reported as
     * deleted: dropping "+333" in the last sync gives "Deleted +333".
     */
    private fun sync(vararg connections: Connection) =
        evaluateConnectionChanges(local.syncConnections(connections.toList()).blockingGet()).map { "${it.javaClass.simpleName} ${it.connection.phoneNumber}" }

    @Test
    fun syncedDiffsGiveTheirChanges() {
        val wearer = connection("+1", ConnectionState.ACCEPTED)
        // Declined from the start, so it produces no event when first stored. Its removal later is
        // still reported as a deletion.
        val declined = connection("+333", ConnectionState.DECLINED)
        // New connections: accepted and pending ones are reported, declined ones are not
        assertEquals(listOf("Accepted +1", "Pending +22"), sync(wearer, connection("+22", ConnectionState.PENDING), declined))
        // The same phone as another account type is another connection; unchanged ones are silent
        val monitor = connection("+1", ConnectionState.PENDING, type = AccountType.monitor)
        assertEquals(listOf("Pending +1"), sync(wearer, connection("+22", ConnectionState.PENDING), declined, monitor))
        // Accepted while the account still registers, then declined
        assertEquals(
            listOf("PendingRegistration +22", "Declined +1"),
            sync(wearer, connection("+22", ConnectionState.ACCEPTED, AccountState.PENDING), declined, monitor.copy(connectionState = ConnectionState.DECLINED))
        )
        // A removed connection, and an accepted account that becomes verified
        assertEquals(
            listOf("Deleted +333", "Accepted +22"),
            sync(wearer, connection("+22", ConnectionState.ACCEPTED), monitor.copy(connectionState = ConnectionState.DECLINED))
        )
    }
}
