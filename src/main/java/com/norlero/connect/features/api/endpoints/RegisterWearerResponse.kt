/*
 * Reads a reply JSON object: besides what BaseResponse takes, it reads the nested result object
 * and keeps that object's state string.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseResponse
import com.github.salomonbrys.kotson.obj
import com.github.salomonbrys.kotson.string
import com.google.gson.JsonObject

class RegisterWearerResponse(map: JsonObject) : BaseResponse(map) {

    /**
     * obj casts the element to a JsonObject, so result must arrive as an object.
     */
    val result: Result = Result(map["result"].obj)

    class Result(val state: String) {
        constructor(map: JsonObject) : this(map["state"].string)
    }
    
}
