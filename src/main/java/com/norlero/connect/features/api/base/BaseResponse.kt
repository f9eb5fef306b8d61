/*
 * Reads the reply fields shared by every response from a JSON object, for concrete responses to
 * extend. Extension properties parse server date strings with the shared UTC format.
 */
package com.norlero.connect.features.api.base

import com.github.salomonbrys.kotson.bool
import com.github.salomonbrys.kotson.nullString
import com.github.salomonbrys.kotson.obj
import com.github.salomonbrys.kotson.string
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import java.text.ParseException
import java.util.Date

abstract class BaseResponse(val method: String,
                            val success: Boolean,
                            val authenticated: Boolean,
                            val errors: List<ErrorHarrier>?) {

    /**
     * The string and bool reads throw on a missing or wrongly typed field; reached from
     * executeAsSingle, this becomes a JSONMappingError.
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

/**
 * Throws ParseException unless the text matches yyyy-MM-dd HH:mm:ss.
 */
val JsonElement.date: Date
    get() = serverDateFormatThreadLocal.get().parse(string)

/**
 * A missing value, JSON null or an empty string gives null instead of failing.
 */
val JsonElement.nullDate: Date?
    @Throws(ParseException::class)
    get() = nullString?.takeIf { it.isNotEmpty() }?.let { serverDateFormatThreadLocal.get().parse(it) }
