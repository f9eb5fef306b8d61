/*
 * Describes the authenticated connect.accept_monitor call, which answers a monitor's connection
 * request for a band with either acceptance or refusal.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseRequest
import com.norlero.connect.features.connections.model.ConnectionState
import com.google.gson.JsonObject

class ConfirmMonitorConnectionRequest(private val bandId: String,
                                      private val monitorUserId: Long,
                                      isAccepted: Boolean
) : BaseRequest() {

    /**
     * The flag picks one of only two states: true gives ACCEPTED and false gives DECLINED.
     */
    private val connectionState = if (isAccepted) ConnectionState.ACCEPTED else ConnectionState.DECLINED

    override val method get() = METHOD

    override val needsAuthentication get() = true

    override fun mapping(map: JsonObject) {
        map["band_id"] = bandId
        map["user_id"] = monitorUserId
        // Sends the lowercased enum name, so ACCEPTED goes out as "accepted", while the add
        // responses parse states with case-sensitive valueOf.
        map["connection_state"] = connectionState.name.lowercase()
    }

    companion object {
        private const val METHOD = "connect.accept_monitor"
    }
}
