/*
 * Builds the authenticated connect.get_chat_messages call for a monitor, putting phone number,
 * wearer id, optional date and optional count into the parameter object.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseRequest
import com.google.gson.JsonObject
import java.util.Date

internal class GetChatMessagesMonitorRequest(private val phoneNumber: String, private val wearerId: Long, private val date: Date?, private val total: Int?) : BaseRequest() {
    override val needsAuthentication = true
    override val method = "connect.get_chat_messages"
    override fun mapping(map: JsonObject) {
        map["phone_number"] = phoneNumber
        map["wearer_id"] = wearerId
        // formatted() runs only for a non-null date.
        map["date"] = date?.formatted()
        map["total"] = total
    }
}
