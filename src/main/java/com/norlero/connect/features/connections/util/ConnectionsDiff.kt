package com.norlero.connect.features.connections.util

import com.norlero.connect.features.connections.model.Connection

/**
 * Result of evaluateConnectionDiff. Connections are matched on phone number plus account type.
 */
data class ConnectionsDiff(
    val added: List<Connection>,
    val deleted: List<Connection>,
    val updated: List<UpdatedConnection>
)
