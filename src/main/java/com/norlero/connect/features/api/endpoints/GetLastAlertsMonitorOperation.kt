/*
 * Fetches alerts for a chosen wearer on behalf of a monitor's phone number, and keeps the wearer
 * id so that every parsed alert is stamped with it.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseOperation
import com.google.gson.JsonObject

class GetLastAlertsMonitorOperation(
    phoneNumber: String,
    private val wearerId: Long,
    onlyPending: Boolean
) : BaseOperation<GetLastAlertsMonitorRequest, GetLastAlertsResponse>() {

    override val request = GetLastAlertsMonitorRequest(phoneNumber, wearerId, onlyPending)

    override fun mapToResponse(map: JsonObject) =
        GetLastAlertsResponse(map, wearerId)

}
