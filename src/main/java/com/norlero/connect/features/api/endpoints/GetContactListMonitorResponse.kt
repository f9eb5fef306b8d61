/*
 * Parses a connections reply by mapping every object in result.connections through
 * mapToConnection.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseResponse
import com.norlero.connect.features.connections.model.Connection
import com.github.salomonbrys.kotson.array
import com.github.salomonbrys.kotson.obj
import com.google.gson.JsonObject

class GetContactListMonitorResponse(map: JsonObject) : BaseResponse(map) {
    class Result(val connections: List<Connection>) {
        /**
         * Each entry yields one Connection; an unknown enum name in any entry throws and aborts
         * the whole list.
         */
        constructor(map: JsonObject) : this(
            connections = map["connections"].array.map { it.obj.mapToConnection() }
        )
    }

    val result = Result(map["result"].obj)
}
