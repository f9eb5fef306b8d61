/*
 * Fetches settings from the wearer side by band id and parses them with the GetSettingsResponse
 * shared with the monitor operation.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseOperation
import com.google.gson.JsonObject

class GetSettingsWearerOperation(
    bandId: String
) : BaseOperation<GetSettingsWearerRequest, GetSettingsResponse>() {

    override val request = GetSettingsWearerRequest(bandId)

    override fun mapToResponse(map: JsonObject) = GetSettingsResponse(map)

}
