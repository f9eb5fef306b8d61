/*
 * Binds the last-locations request, built once from phone number, wearer id and an optional range,
 * to a parser producing GetWearerLastLocationResponse.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseOperation
import com.google.gson.JsonObject

class GetWearerLastLocationOperation(phoneNumber: String, wearerId: Long, range: Int?) : BaseOperation<GetWearerLastLocationRequest, GetWearerLastLocationResponse>() {
    override val request = GetWearerLastLocationRequest(phoneNumber, wearerId, range)

    override fun mapToResponse(map: JsonObject) = GetWearerLastLocationResponse(map)
}
