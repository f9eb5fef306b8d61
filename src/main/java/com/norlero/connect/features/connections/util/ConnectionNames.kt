/*
 * Shared name lookup by phone number and by user id. Both maps are rebuilt together on each
 * updateConnections call.
 */
package com.norlero.connect.features.connections.util

import com.norlero.connect.features.connections.model.Connection

object ConnectionNames {

    var byPhone: Map<String, String> = emptyMap()

    var byId: Map<Long, String> = emptyMap()

    fun updateConnections(
        newConnections: List<Connection>
    ) {
        // associate keeps the last connection for a repeated phone number or id.
        byPhone = newConnections.associate { connection ->
            connection.phoneNumber to connection.name
        }
        byId = newConnections.associate { connection ->
            connection.userId to connection.name
        }
    }

    fun byPhone(phoneNumber: String): String? = byPhone[phoneNumber]
    fun byId(wearerId: Long): String? = byId[wearerId]
}
