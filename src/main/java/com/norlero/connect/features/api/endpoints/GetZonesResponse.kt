/*
 * Parses a zones reply: the "result" object's "zones" array becomes a list of Zone values, each
 * built by toZone from one array element.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseResponse
import com.github.salomonbrys.kotson.array
import com.github.salomonbrys.kotson.obj
import com.google.gson.JsonObject

class GetZonesResponse(map: JsonObject) : BaseResponse(map) {

    data class Result(val zones: List<Zone>) {
        constructor(map: JsonObject) : this(
                zones = map["zones"].array.map { toZone(it.obj) }
        )
    }

    /**
     * Parsed while the response is constructed, so any parsing failure is thrown from the
     * constructor.
     */
    val result: Result = Result(map["result"].obj)

    data class Zone(val type: ZoneType?, val name: String?, val locations: List<Pair<Double, Double>>)

    enum class ZoneType {
        Safe, Unsafe
    }

}
