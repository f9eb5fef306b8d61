/*
 * Lists three connection states and keeps one shared copy of the constants array.
 */
package com.norlero.connect.features.connections.model

enum class ConnectionState {
    PENDING,
    ACCEPTED,
    DECLINED;
    companion object {
        val values = ConnectionState.values()
    }
}
