/*
 * Parses the connections reply: the "result" object yields the list of mapped connections and the
 * wearer id.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseResponse
import com.norlero.connect.features.connections.model.Connection
import com.github.salomonbrys.kotson.array
import com.github.salomonbrys.kotson.long
import com.github.salomonbrys.kotson.obj
import com.google.gson.JsonObject

class GetContactListWearerResponse(map: JsonObject) : BaseResponse(map) {

    val result: Result = Result(map["result"].obj)

    class Result(val connections: List<Connection>, val wearerId: Long) {
        // Each element of "connections" goes through mapToConnection in array order; the wearer id
        // is read as a long from "app_wearerID", a different key from the "wearer_id" sent by the
        // alert requests.
        constructor(map: JsonObject) : this(
            connections = map["connections"].array.map { it.obj.mapToConnection() },
            wearerId = map["app_wearerID"].long,
        )
    }

}
