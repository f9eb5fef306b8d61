/*
 * Compares two connection lists by a key made of phone number and account type. It splits them
 * into added, deleted and changed connections, where a change is any difference in the fields
 * isSameAs checks.
 */
package com.norlero.connect.features.connections.util

import com.norlero.connect.features.connections.model.Connection

data class ConnectionsDiff(
    val added: List<Connection>,
    val deleted: List<Connection>,
    val updated: List<UpdatedConnection>
)

/**
 * Evaluate difference in account between two lists of [Connection] instances
 */
fun evaluateConnectionDiff(
    from: List<Connection>,
    to: List<Connection>
): ConnectionsDiff {
    /**
     * Connections sharing phone and account type collapse into one key, and the later one wins.
     */
    val fromKeys = from.associateBy { connection ->
        "${connection.phoneNumber}:${connection.accountType}"
    }
    val toKeys = to.associateBy { connection ->
        "${connection.phoneNumber}:${connection.accountType}"
    }

    /**
     * Map minus keys: deleted keys exist only in from, added keys only in to, and unchangedKeys
     * are the keys in both, holding the new values.
     */
    val deletedKeys = fromKeys - toKeys.keys
    val addedKeys = toKeys - fromKeys.keys
    val unchangedKeys = toKeys - addedKeys.keys

    val added = addedKeys.values.toList()
    val deleted = deletedKeys.values.toList()

    /**
     * Example: from [A PENDING] and to [A ACCEPTED, B] give added [B] and updated [A PENDING to A
     * ACCEPTED]. A change to name alone is not compared, so it is not reported.
     */
    val updated = unchangedKeys.entries
        .fold(mutableListOf<UpdatedConnection>()) { accumulator, (key, newValue) ->
            fromKeys[key]?.let { oldValue ->
                if(!oldValue.isSameAs(newValue)) {
                    UpdatedConnection(
                        from = oldValue,
                        to = newValue
                    ).also { updatedConnection ->
                        accumulator.add(updatedConnection)
                    }
                }
            }

            accumulator
        }

    return ConnectionsDiff(
        added = added,
        deleted = deleted,
        updated = updated
    )
}

/**
 * Compare two connections for equality on their relevant fields.
 */
private fun Connection.isSameAs(
    other: Connection
): Boolean = this.userId == other.userId &&
        this.phoneNumber == other.phoneNumber &&
        this.bandId == other.bandId &&
        this.accountType == other.accountType &&
        this.accountState == other.accountState &&
        this.connectionState == other.connectionState &&
        this.isAccountSuspended == other.isAccountSuspended &&
        this.wearerType == other.wearerType
