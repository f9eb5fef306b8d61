/*
 * Binds an AddMonitorConnectionRequest built from the band id, monitor phone number and monitor
 * name as this operation's request, and wraps returned JSON in AddMonitorConnectionResponse.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseOperation
import com.google.gson.JsonObject

class AddMonitorConnectionOperation(bandId: String, monitorPhoneNumber: String, monitorName: String) :
    BaseOperation<AddMonitorConnectionRequest, AddMonitorConnectionResponse>() {

    override val request = AddMonitorConnectionRequest(bandId, monitorPhoneNumber, monitorName)

    override fun mapToResponse(map: JsonObject) = AddMonitorConnectionResponse(map)

}
