/*
 * Parses a chat-messages reply by mapping every object in result.messages through mapToMessage.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseResponse
import com.norlero.connect.features.chat.model.Message
import com.github.salomonbrys.kotson.array
import com.github.salomonbrys.kotson.obj
import com.google.gson.JsonObject

class GetChatMessagesResponse(map: JsonObject) : BaseResponse(map) {
    class Result(val messages: List<Message>) {
        /**
         * Nothing is filtered: each entry yields one Message, and an exception from any entry
         * escapes the constructor.
         */
        constructor(map: JsonObject) : this(
            messages = map["messages"].array.map { it.obj.mapToMessage() }
        )
    }

    val result = Result(map["result"].obj)
}
