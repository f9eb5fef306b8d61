/*
 * Builds the authenticated "connect.get_last_alerts" call for a monitor, sending the phone number,
 * the wearer id and the pending filter.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseRequest
import com.google.gson.JsonObject

class GetLastAlertsMonitorRequest(
    private val phoneNumber: String,
    private val wearerId: Long,
    private val onlyPending: Boolean?,
) : BaseRequest() {

    override val method: String
        get() = "connect.get_last_alerts"
    override val needsAuthentication = true

    override fun mapping(map: JsonObject) {
        map["phone_number"] = phoneNumber
        map["wearer_id"] = wearerId
        // onlyPending is nullable here and is put into the map as it is, though both operations
        // shown always pass a Boolean.
        map["only_pending"] = onlyPending
    }

}
