/*
 * Sends a chat message addressed by phone number and wearer id, building the request at
 * construction and parsing replies as SendChatMessageResponse.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseOperation
import com.google.gson.JsonObject

class SendChatMessageMonitorOperation(
    phoneNumber: String,
    wearerId: Long,
    content: String,
    localId: Long
) : BaseOperation<SendChatMessageMonitorRequest, SendChatMessageResponse>() {

    /**
     * Public, unlike the other arguments, so callers can read the target wearer back.
     */
    val wearerId: Long = wearerId

    override val request = SendChatMessageMonitorRequest(phoneNumber, this.wearerId, content, localId)

    override fun mapToResponse(map: JsonObject): SendChatMessageResponse = SendChatMessageResponse(map)

}
