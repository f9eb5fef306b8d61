/*
 * Builds the monitor's alert state update from phone number, alert id and state, and reads the
 * reply as the UpdateAlertResponse it shares with the wearer form.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.alert.model.AlertState
import com.norlero.connect.features.api.base.BaseOperation
import com.google.gson.JsonObject

class UpdateAlertMonitorOperation(phoneNumber: String, alertId: Long, state: AlertState) :
        BaseOperation<UpdateAlertMonitorRequest, UpdateAlertResponse>() {
    override val request = UpdateAlertMonitorRequest(phoneNumber, alertId, state)

    override fun mapToResponse(map: JsonObject) = UpdateAlertResponse(map)
}
