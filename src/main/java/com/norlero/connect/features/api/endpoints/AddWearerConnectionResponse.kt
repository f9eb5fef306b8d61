/*
 * Parses the add-wearer reply, reading the connection state from its nested result object.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseResponse
import com.norlero.connect.features.connections.model.ConnectionState
import com.github.salomonbrys.kotson.obj
import com.github.salomonbrys.kotson.string
import com.google.gson.JsonObject

class AddWearerConnectionResponse(map: JsonObject) : BaseResponse(map) {
    
    val result = Result(map["result"].obj)
    
    class Result(val connectionState: ConnectionState) {
        // The name must match a ConnectionState constant exactly; any other text makes valueOf
        // throw IllegalArgumentException.
        constructor(map: JsonObject) : this(
                ConnectionState.valueOf(map["connection_state"].string)
        )
    }

}
