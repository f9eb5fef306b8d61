/*
 * Holds one wearer's band, contact and alert state as an immutable value, with derived flags
 * recomputed from those fields on each access.
 */
package com.norlero.connect.features.wearer

import com.norlero.connect.features.alert.model.Alert
import com.norlero.connect.features.connections.model.WearerType

data class Wearer(
    val userId: Long = 0L,
    val bandOnline: Boolean = false,
    val bandBattery: Int = -1,
    val bandCharging: Boolean = false,
    val bandId: String? = null,
    val name: String = "Me", //TODO Make localizable
    val phoneNumber: String = "",
    val isMe: Boolean = false,
    val alert: Alert? = null,
    val unreadMessages: Boolean = false,
    val isAccountSuspended: Boolean = false,
    val isConnectionAccepted: Boolean = true,
    val wearerType: WearerType = WearerType.Band

) {

    val hasPairedBand
        get() = bandId != null

    /**
     * Valid only when the account isn't suspended, a band id is set and the connection is
     * accepted; a default-constructed Wearer fails because bandId is null.
     */
    val isValidWearer: Boolean get() {
        return isAccountSuspended.not() && hasPairedBand && isConnectionAccepted
    }

    /**
     * True with unread messages or any attached alert.
     */
    val hasPendingNotifications
        get() = unreadMessages || alert != null

    companion object {
        /**
         * userId -1 differs from the default 0, so empty can be told apart from a
         * default-constructed Wearer.
         */
        val empty = Wearer(userId = -1L, name = "", isMe = true)
    }
}
