/*
 * Reads the "state" string from the reply's "result" object when the response is constructed.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseResponse
import com.github.salomonbrys.kotson.obj
import com.github.salomonbrys.kotson.string
import com.google.gson.JsonObject

class RegisterMonitorResponse(map: JsonObject) : BaseResponse(map) {

    val result: Result = Result(map = map["result"].obj)

    /**
     * The state stays a raw string here; IsAccountRegisteredResponse instead converts it to
     * AccountState.
     */
    class Result(val state: String) {
        constructor(map: JsonObject) : this(
                state = map["state"].string
        )
    }

}
