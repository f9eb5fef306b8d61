/*
 * Fills the connect.send_chat_message body with phone number, wearer id, message text and local
 * id; the wearer-side request calls the same method with band_id instead.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseRequest
import com.google.gson.JsonObject
import org.apache.commons.text.StringEscapeUtils

class SendChatMessageMonitorRequest(
    private val phoneNumber: String,
    private val wearerId: Long,
    private val content: String,
    private val localId: Long
) : BaseRequest() {

    override fun mapping(map: JsonObject) {
        map["phone_number"] = phoneNumber
        map["wearer_id"] = wearerId
        // escapeJava turns quotes, backslashes and control characters into Java escapes, so a
        // newline is sent as a backslash followed by n.
        map["content"] = StringEscapeUtils.escapeJava(content)
        map["local_id"] = localId
    }

    override val method: String get() = "connect.send_chat_message"

    override val needsAuthentication: Boolean get() = true

}
