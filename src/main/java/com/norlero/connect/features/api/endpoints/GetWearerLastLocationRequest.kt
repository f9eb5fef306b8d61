/*
 * Describes the authenticated connect.get_last_locations call, writing phone number, wearer id and
 * range into the request JSON.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseRequest
import com.google.gson.JsonObject

class GetWearerLastLocationRequest(private val phoneNumber: String,
                                   private val wearerId: Long,
                                   private val range: Int?) : BaseRequest() {
    override fun mapping(map: JsonObject) {
        map["phone_number"] = phoneNumber
        map["wearer_id"] = wearerId
        // Assigned unconditionally, so a null range is written rather than skipped.
        map["range"] = range
    }

    override val method get() = "connect.get_last_locations"
    override val needsAuthentication = true
}
