/*
 * Wraps a settings upload for a wearer's band. It forwards the band id, alert flags, sensitivity
 * and timezone to a SendSettingsWearerRequest and maps the reply to the same SendSettingsResponse
 * that the monitor variant uses.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseOperation
import com.google.gson.JsonObject

class SendSettingsWearerOperation(bandId: String,
                                  alertEnabledOOR: Boolean?,
                                  alertEnabledLowBattery: Boolean?,
                                  bandSensitivity: Int?,
                                  timezone: String) :
        BaseOperation<SendSettingsWearerRequest, SendSettingsResponse>() {

    override val request: SendSettingsWearerRequest = SendSettingsWearerRequest(bandId, alertEnabledOOR, alertEnabledLowBattery, bandSensitivity, timezone)

    override fun mapToResponse(map: JsonObject): SendSettingsResponse = SendSettingsResponse(map)
}
