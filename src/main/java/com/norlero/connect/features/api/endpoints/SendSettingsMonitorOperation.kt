/*
 * Wraps a settings upload for a monitoring phone: the constructor arguments go straight into a
 * SendSettingsMonitorRequest, and the reply JSON becomes a SendSettingsResponse.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseOperation
import com.google.gson.JsonObject

class SendSettingsMonitorOperation(phoneNumber: String,
                                   alertEnabledOOR: Boolean?,
                                   alertEnabledLowBattery: Boolean?,
                                   timezone: String) :
        BaseOperation<SendSettingsMonitorRequest, SendSettingsResponse>() {

    /**
     * Built once when the operation is constructed, so the values sent are fixed for this
     * instance.
     */
    override val request: SendSettingsMonitorRequest = SendSettingsMonitorRequest(phoneNumber, alertEnabledOOR, alertEnabledLowBattery, timezone)

    override fun mapToResponse(map: JsonObject): SendSettingsResponse = SendSettingsResponse(map)
}
