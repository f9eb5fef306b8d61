/*
 * Binds the zones request, built once from phone number and wearer id, to a parser that wraps the
 * reply in GetZonesResponse.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseOperation
import com.google.gson.JsonObject

class GetZonesOperation(phoneNumber: String, wearerId: Long) : BaseOperation<GetZonesMonitorRequest, GetZonesResponse>() {
    override val request = GetZonesMonitorRequest(phoneNumber, wearerId)

    override fun mapToResponse(map: JsonObject) = GetZonesResponse(map)
}
