/*
 * Pairs a monitor's chat-messages request, built from phone number, wearer id, optional date and
 * count, with the messages parser, which ignores the wearer id.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseOperation
import com.google.gson.JsonObject
import java.util.Date

internal class GetChatMessagesMonitorOperation(phoneNumber: String, wearerId: Long, date: Date?, total: Int?) : BaseOperation<GetChatMessagesMonitorRequest, GetChatMessagesResponse>() {
    override val request = GetChatMessagesMonitorRequest(phoneNumber, wearerId, date, total)
    override fun mapToResponse(map: JsonObject) = GetChatMessagesResponse(map)
}
