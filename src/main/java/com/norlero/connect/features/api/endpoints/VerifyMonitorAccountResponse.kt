/*
 * Parses the monitor verification reply eagerly: the result object and its secret_key are read in
 * the constructors, so a reply without them throws while the response is built.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseResponse
import com.github.salomonbrys.kotson.obj
import com.github.salomonbrys.kotson.string
import com.google.gson.JsonObject

class VerifyMonitorAccountResponse(map: JsonObject) : BaseResponse(map) {

    val result: Result = Result(map["result"].obj)

    /**
     * The secret that signs every authenticated request from now on.
     */
    class Result(val secretKey: String) {
        constructor(map: JsonObject) : this(map["secret_key"].string)
    }
}
