/*
 * Holds one server error: a required integer code plus an optional description and suggestion,
 * read from JSON.
 */
package com.norlero.connect.features.api.base

import com.github.salomonbrys.kotson.int
import com.github.salomonbrys.kotson.nullString
import com.google.gson.JsonObject

class ErrorHarrier(val code: Int, val description: String?, val suggestion: String?) {

    constructor(map: JsonObject): this(map["code"].int, map["description"].nullString, map["suggestion"].nullString)
}
