/*
 * Fills the authenticated connect.send_monitor_suggestion body with the wearer id, a phone number
 * and the suggested monitor's phone number and name.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseRequest
import com.google.gson.JsonObject

class SendMonitorSuggestionRequest(
    private val phoneNumber: String,
    private val wearerId: Long,
    private val monitorPhoneNumber: String,
    private val monitorName: String
) : BaseRequest() {

    override fun mapping(map: JsonObject) {
        map["wearer_id"] = wearerId
        map["phone_number"] = phoneNumber
        // Both numbers are plain strings, so swapping them in the constructor call compiles and
        // sends them under the wrong keys.
        map["monitor_phone_number"] = monitorPhoneNumber
        map["monitor_name"] = monitorName
    }

    override val method: String get() = "connect.send_monitor_suggestion"

    override val needsAuthentication: Boolean get() = true

}
