/*
 * Pairs a monitor's chat-events request with its response parser, handing the same wearer id to
 * both.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseOperation
import com.google.gson.JsonObject
import java.util.Date

internal class GetChatEventsMonitorOperation(phoneNumber: String, private val wearerId: Long, date: Date?, total: Int?) : BaseOperation<GetChatEventsMonitorRequest, GetChatEventsResponse>() {
    override val request = GetChatEventsMonitorRequest(phoneNumber, wearerId, date, total)
    override fun mapToResponse(map: JsonObject) = GetChatEventsResponse(map, wearerId)
}
