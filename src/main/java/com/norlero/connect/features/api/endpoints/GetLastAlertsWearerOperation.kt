/*
 * Fetches alerts for the band's own wearer; no wearer id is known here, so mapToResponse passes 0
 * and every returned Alert carries wearerId 0.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseOperation
import com.google.gson.JsonObject

class GetLastAlertsWearerOperation(
    bandId: String,
    onlyPending: Boolean
) : BaseOperation<GetLastAlertsWearerRequest, GetLastAlertsResponse>() {

    override val request = GetLastAlertsWearerRequest(bandId, onlyPending)

    override fun mapToResponse(map: JsonObject) =
        GetLastAlertsResponse(map, 0)

}
