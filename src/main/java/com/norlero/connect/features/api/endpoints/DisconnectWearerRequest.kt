/*
 * Describes the authenticated connect.disconnect_connection call that identifies the connection by
 * user id and the monitor's phone number.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseRequest
import com.google.gson.JsonObject

class DisconnectWearerRequest(private val userId: Long, private val monitorPhone: String) : BaseRequest() {

    override val method get() = METHOD

    override val needsAuthentication get() = true

    override fun mapping(map: JsonObject) {
        map["user_id"] = userId
        // The monitor's number goes under phone_number, the same key AddWearerConnectionRequest
        // uses for the caller's own number.
        map["phone_number"] = monitorPhone
    }

    companion object {
        private const val METHOD = "connect.disconnect_connection"
    }
}
