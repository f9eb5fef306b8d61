/*
 * Builds the wearer's alert state update from band id, alert id and state, and reads the reply as
 * UpdateAlertResponse, like the monitor form.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.alert.model.AlertState
import com.norlero.connect.features.api.base.BaseOperation
import com.google.gson.JsonObject

class UpdateAlertWearerOperation(bandId: String, alertId: Long, state: AlertState) :
        BaseOperation<UpdateAlertWearerRequest, UpdateAlertResponse>() {
    override val request = UpdateAlertWearerRequest(bandId, alertId, state)

    override fun mapToResponse(map: JsonObject) = UpdateAlertResponse(map)
}
