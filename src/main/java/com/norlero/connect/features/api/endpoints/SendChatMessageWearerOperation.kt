/*
 * Sends a chat message identified by band id rather than phone number and wearer id; replies are
 * read with the same SendChatMessageResponse as the monitor variant.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseOperation
import com.google.gson.JsonObject

class SendChatMessageWearerOperation(
    bandId: String,
    content: String,
    localId: Long
) : BaseOperation<SendChatMessageWearerRequest, SendChatMessageResponse>() {

    override val request = SendChatMessageWearerRequest(bandId, content, localId)

    override fun mapToResponse(map: JsonObject): SendChatMessageResponse = SendChatMessageResponse(map)

}
