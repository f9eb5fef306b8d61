/*
 * Writes band id, message text and local id for connect.send_chat_message, the same authenticated
 * method the monitor request calls.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseRequest
import com.google.gson.JsonObject
import org.apache.commons.text.StringEscapeUtils

class SendChatMessageWearerRequest(
    private val bandId: String,
    private val content: String,
    private val localId: Long
) : BaseRequest() {

    override fun mapping(map: JsonObject) {
        map["band_id"] = bandId
        // Escaped the same way as in the monitor request, so text from both senders reaches the
        // server in one form.
        map["content"] = StringEscapeUtils.escapeJava(content)
        map["local_id"] = localId
    }

    override val method: String get() = "connect.send_chat_message"

    override val needsAuthentication: Boolean get() = true

}
