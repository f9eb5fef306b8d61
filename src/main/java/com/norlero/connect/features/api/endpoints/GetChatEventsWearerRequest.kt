/*
 * Builds the same authenticated connect.get_chat_events call as the monitor request, but keyed by
 * band id alone, with optional date and count.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseRequest
import com.google.gson.JsonObject
import java.util.Date

class GetChatEventsWearerRequest(private val bandId: String, private val date: Date?, private val total: Int?) : BaseRequest() {
    override val needsAuthentication = true
    override val method = "connect.get_chat_events"
    override fun mapping(map: JsonObject) {
        map["band_id"] = bandId
        map["date"] = date?.formatted()
        map["total"] = total
    }
}
