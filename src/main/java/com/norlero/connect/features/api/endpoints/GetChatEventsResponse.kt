/*
 * Parses a chat-events reply: each entry of result.events goes through mapToEvent together with
 * the wearer id.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseResponse
import com.github.salomonbrys.kotson.array
import com.github.salomonbrys.kotson.obj
import com.google.gson.JsonObject

class GetChatEventsResponse(map: JsonObject, wearerId: Long) : BaseResponse(map) {
    class Result(val events: List<Any>) {
        /**
         * Entries for which mapToEvent returns null are dropped, so the list can be shorter than
         * the array.
         */
        constructor(map: JsonObject, wearerId: Long) : this(
            events = map["events"].array.mapNotNull { mapToEvent(it.obj, wearerId) }
        )
    }

    val result = Result(map["result"].obj, wearerId)
}
