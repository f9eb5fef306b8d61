/*
 * Monitor form of connect.update_alert, with the same method as UpdateAlertWearerRequest but
 * sending phone_number instead of band_id.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.alert.model.AlertState
import com.norlero.connect.features.api.base.BaseRequest
import com.google.gson.JsonObject

class UpdateAlertMonitorRequest(private val phoneNumber: String,
                                private val alertId: Long,
                                private val state: AlertState) : BaseRequest() {
    override val method get() = "connect.update_alert"

    override val needsAuthentication get() = true

    override fun mapping(map: JsonObject) {
        map["phone_number"] = phoneNumber
        map["alert_id"] = alertId
        // The enum constant's name goes into the request, so renaming an AlertState constant
        // changes what is sent.
        map["alert_state"] = state.name
    }
}
