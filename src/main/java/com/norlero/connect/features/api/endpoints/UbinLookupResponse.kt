/*
 * Reads the ubin string from the result object; a missing result or ubin makes construction fail
 * rather than yielding null.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseResponse
import com.github.salomonbrys.kotson.obj
import com.github.salomonbrys.kotson.string
import com.google.gson.JsonObject

class UbinLookupResponse(map: JsonObject) : BaseResponse(map) {

    val result = Result(map["result"].obj)

    class Result(val ubin: String) {

        constructor(map: JsonObject) : this(map["ubin"].string)
    }
}
