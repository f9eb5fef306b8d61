/*
 * Describes the authenticated call that removes a connection identified by user id and band id.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseRequest
import com.google.gson.JsonObject

class DisconnectMonitorRequest(private val userId: Long, private val bandId: String) : BaseRequest() {

    override val method get() = METHOD

    override val needsAuthentication get() = true

    override fun mapping(map: JsonObject) {
        map["user_id"] = userId
        map["band_id"] = bandId
    }

    companion object {
        /**
         * DisconnectWearerRequest uses this same method string and differs only in sending
         * phone_number instead of band_id.
         */
        private const val METHOD = "connect.disconnect_connection"
    }
}
