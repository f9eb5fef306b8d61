/*
 * Binds the band-info request, built once from phone number and wearer id, to a parser that wraps
 * the returned JSON object in GetWearerBandInfoResponse.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseOperation
import com.google.gson.JsonObject

class GetWearerBandInfoOperation(phoneNumber: String, wearerId: Long) : BaseOperation<GetWearerBandInfoRequest, GetWearerBandInfoResponse>() {
    override val request = GetWearerBandInfoRequest(phoneNumber, wearerId)

    override fun mapToResponse(map: JsonObject) = GetWearerBandInfoResponse(map)
}
