/*
 * Fetches settings from the monitor side by phone number and parses the reply with the same
 * GetSettingsResponse that the wearer operation uses.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseOperation
import com.google.gson.JsonObject

class GetSettingsMonitorOperation(
    phoneNumber: String
) : BaseOperation<GetSettingsMonitorRequest, GetSettingsResponse>() {

    override val request = GetSettingsMonitorRequest(phoneNumber)

    override fun mapToResponse(map: JsonObject) = GetSettingsResponse(map)

}
