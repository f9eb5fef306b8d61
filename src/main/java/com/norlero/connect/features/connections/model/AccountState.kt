/*
 * Lists three account states and keeps one shared copy of the constants array.
 */
package com.norlero.connect.features.connections.model

enum class AccountState {
    PENDING,
    VERIFIED,
    UNREGISTERED;
    companion object {
        /**
         * Kotlin's values() builds a new array on each call, so callers can reuse this one.
         */
        val values = AccountState.values()
    }
}
