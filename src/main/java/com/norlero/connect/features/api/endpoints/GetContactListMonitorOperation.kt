/*
 * Pairs the connections request for a phone number with a parser that turns the result's
 * connections array into Connection objects.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseOperation
import com.google.gson.JsonObject

internal class GetContactListMonitorOperation(phoneNumber: String) : BaseOperation<GetContactListMonitorRequest, GetContactListMonitorResponse>() {
    override val request = GetContactListMonitorRequest(phoneNumber)
    override fun mapToResponse(map: JsonObject) = GetContactListMonitorResponse(map)
}
