/*
 * Builds a DisconnectMonitorRequest from a user id and a band id and maps returned JSON into
 * DisconnectMonitorResponse.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseOperation
import com.google.gson.JsonObject

class DisconnectMonitorOperation(userId: Long, bandId: String) :
        BaseOperation<DisconnectMonitorRequest, DisconnectMonitorResponse>() {

    override val request = DisconnectMonitorRequest(userId, bandId)

    override fun mapToResponse(map: JsonObject) = DisconnectMonitorResponse(map)

}
