package com.norlero.connect.features.api.base

import com.github.salomonbrys.kotson.bool
import com.github.salomonbrys.kotson.obj
import com.github.salomonbrys.kotson.string
import com.google.gson.JsonArray
import com.google.gson.JsonObject

abstract class BaseResponse(val method: String,
                            val success: Boolean,
                            val authenticated: Boolean,
                            val errors: List<ErrorHarrier>?) {

    /**
     * A missing method, success or authenticated field makes construction throw; a missing or
     * non-object errors field gives null, not an empty list.
     */
    constructor(map: JsonObject): this(map["method"].string,
            map["success"].bool,
            map["authenticated"].bool,
            // "errors" may be an array of error objects or a single error object
            map["errors"].let { element ->
                when (element) {
                    is JsonArray -> element.map { ErrorHarrier(it.obj) }
                    is JsonObject -> listOf(ErrorHarrier(element))
                    else -> null
                }
            })
}
