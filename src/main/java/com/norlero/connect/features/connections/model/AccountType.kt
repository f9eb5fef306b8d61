/*
 * Names two account kinds with lowercase constants, so name returns lowercase text.
 */
package com.norlero.connect.features.connections.model

enum class AccountType {
    wearer,
    monitor
}
