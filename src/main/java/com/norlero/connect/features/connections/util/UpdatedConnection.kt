/*
 * Old and new snapshots of one connection whose compared fields differ.
 */
package com.norlero.connect.features.connections.util

import com.norlero.connect.features.connections.model.Connection

data class UpdatedConnection(
    val from: Connection,
    val to: Connection
)
