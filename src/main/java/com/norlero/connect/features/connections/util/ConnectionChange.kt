/*
 * Turns a ConnectionsDiff into an ordered list of change events for added, deleted and
 * state-changing connections. Each event holds the connection snapshot it reports and a shown
 * flag. Added connections come first, then deletions, then updates, and each diff entry yields at
 * most one event.
 */
package com.norlero.connect.features.connections.util

import com.norlero.connect.features.connections.model.AccountState
import com.norlero.connect.features.connections.model.Connection
import com.norlero.connect.features.connections.model.ConnectionState

sealed class ConnectionChange(
    val connection: Connection
) {
    /**
     * Starts false and is mutable; the code here never changes it.
     */
    var shown: Boolean = false

    class Accepted(connection: Connection): ConnectionChange(connection)
    class PendingRegistration(connection: Connection): ConnectionChange(connection)
    class Pending(connection: Connection): ConnectionChange(connection)
    class Declined(connection: Connection): ConnectionChange(connection)
    class Deleted(connection: Connection): ConnectionChange(connection)
}

fun evaluateConnectionChanges(
    diff: ConnectionsDiff
): List<ConnectionChange> = mutableListOf<ConnectionChange>().apply {
    // Only ACCEPTED or PENDING additions produce an event, and never PendingRegistration; any
    // other state is skipped.
    diff.added.forEach { new ->
        when (new.connectionState) {
            ConnectionState.ACCEPTED -> add(ConnectionChange.Accepted(new))
            ConnectionState.PENDING -> add(ConnectionChange.Pending(new))
            else -> { }
        }
    }

    // Every deletion is reported, whatever its state.
    diff.deleted.forEach { deletion ->
        add(ConnectionChange.Deleted(deletion))
    }

    diff.updated.forEach { updated ->
        val from = updated.from
        val to = updated.to

        val fromConnectionState = from.connectionState
        val toConnectionState = to.connectionState

        val fromAccountState = from.accountState
        val toAccountState = to.accountState

        // Only the first matching branch runs. Example: PENDING to ACCEPTED with a PENDING account
        // gives PendingRegistration. A later update on the same connection, with the account going
        // from PENDING to VERIFIED, gives Accepted through the second branch.
        when {
            toConnectionState == ConnectionState.ACCEPTED &&
                fromConnectionState != ConnectionState.ACCEPTED -> {
                add(
                    if(toAccountState == AccountState.PENDING) {
                        ConnectionChange.PendingRegistration(to)
                    } else {
                        ConnectionChange.Accepted(to)
                    }
                )
            }

            // Reached only when the connection was already ACCEPTED, so this reports an account
            // that has just become verified.
            toConnectionState == ConnectionState.ACCEPTED &&
                    toAccountState == AccountState.VERIFIED &&
                    fromAccountState != AccountState.VERIFIED ->
                add(ConnectionChange.Accepted(to))
            toConnectionState == ConnectionState.DECLINED &&
                    fromConnectionState != ConnectionState.DECLINED ->
                add((ConnectionChange.Declined(to)))
            else -> { }
        }
    }
}
