/*
 * Holds one connected user's identity, phone, band and states as an immutable value.
 */
package com.norlero.connect.features.connections.model

data class Connection(
    val userId: Long,
    val name: String,
    val phoneNumber: String,
    val bandId: String?,
    val accountType: AccountType,
    val accountState: AccountState,
    val connectionState: ConnectionState,
    val isAccountSuspended: Boolean,
    val wearerType: WearerType
) {
    /**
     * True only for the wearer type; a monitor yields false.
     */
    val isWearer get() = accountType == AccountType.wearer
    /**
     * A null bandId means no band is paired, and any other value counts as paired.
     */
    val hasPairedBand get() = bandId != null
}
