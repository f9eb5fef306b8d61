/*
 * Pairs a band-keyed chat-events request with the shared events parser, which it always gives 0L
 * as the wearer id.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseOperation
import com.google.gson.JsonObject
import java.util.Date

class GetChatEventsWearerOperation(bandId: String, date: Date?, total: Int?) : BaseOperation<GetChatEventsWearerRequest, GetChatEventsResponse>() {
    override val request = GetChatEventsWearerRequest(bandId, date, total)
    override fun mapToResponse(map: JsonObject) = GetChatEventsResponse(map, 0L)
}
