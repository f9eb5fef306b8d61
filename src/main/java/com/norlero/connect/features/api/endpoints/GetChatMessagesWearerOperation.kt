/*
 * Pairs a band-keyed chat-messages request with the same messages parser the monitor operation
 * uses; no wearer id is involved.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseOperation
import com.google.gson.JsonObject
import java.util.Date

class GetChatMessagesWearerOperation(bandId: String, date: Date?, total: Int?) : BaseOperation<GetChatMessagesWearerRequest, GetChatMessagesResponse>() {
    override val request = GetChatMessagesWearerRequest(bandId, date, total)
    override fun mapToResponse(map: JsonObject) = GetChatMessagesResponse(map)
}
