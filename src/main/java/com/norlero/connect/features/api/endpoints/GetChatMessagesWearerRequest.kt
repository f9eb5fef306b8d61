/*
 * Builds the authenticated connect.get_chat_messages call keyed by band id, with optional date and
 * count; formatted() runs only when a date is given.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseRequest
import com.google.gson.JsonObject
import java.util.Date

class GetChatMessagesWearerRequest(private val bandId: String, private val date: Date?, private val total: Int?) : BaseRequest() {
    override val needsAuthentication = true
    override val method = "connect.get_chat_messages"
    override fun mapping(map: JsonObject) {
        map["band_id"] = bandId
        map["date"] = date?.formatted()
        map["total"] = total
    }
}
