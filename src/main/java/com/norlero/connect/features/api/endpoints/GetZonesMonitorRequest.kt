/*
 * Describes the authenticated connect.get_zones call for one wearer, writing the phone number and
 * wearer id into the request JSON under snake_case keys.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseRequest
import com.google.gson.JsonObject

class GetZonesMonitorRequest(private val phoneNumber: String, private val wearerId: Long) : BaseRequest() {
    override fun mapping(map: JsonObject) {
        map["phone_number"] = phoneNumber
        map["wearer_id"] = wearerId
    }

    override val method get() = "connect.get_zones"
    override val needsAuthentication = true
}
