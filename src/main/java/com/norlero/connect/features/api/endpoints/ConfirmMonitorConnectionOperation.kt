/*
 * Builds a ConfirmMonitorConnectionRequest from the band id, the monitor's user id and the accept
 * flag, and maps returned JSON into ConfirmMonitorConnectionResponse.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseOperation
import com.google.gson.JsonObject

class ConfirmMonitorConnectionOperation(bandId: String, monitorUserId: Long, isAccepted: Boolean) :
    BaseOperation<ConfirmMonitorConnectionRequest, ConfirmMonitorConnectionResponse>() {

    override val request = ConfirmMonitorConnectionRequest(bandId, monitorUserId, isAccepted)

    override fun mapToResponse(map: JsonObject) = ConfirmMonitorConnectionResponse(map)

}
