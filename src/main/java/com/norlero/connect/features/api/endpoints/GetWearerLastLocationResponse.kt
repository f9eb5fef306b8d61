/*
 * Parses the last-locations reply by mapping each element of the "locations" array in the "result"
 * object to a Location, keeping the server's order.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseResponse
import com.norlero.connect.features.api.base.date
import com.github.salomonbrys.kotson.array
import com.github.salomonbrys.kotson.obj
import com.github.salomonbrys.kotson.string
import com.google.gson.JsonObject

import java.util.Date

class GetWearerLastLocationResponse(map: JsonObject) : BaseResponse(map) {
    val result: Result = Result(map["result"].obj)

    data class Result(val locations: List<Location>) {
        constructor(map: JsonObject) :
                this(map["locations"].array.map { Location(it.obj) })
    }

    data class Location(val date: Date,
                        val latitude: Double,
                        val longitude: Double) {
        constructor(map: JsonObject) :
                this(map["date"].date,
                        map["lat"].string.toDouble(),
                        map["lng"].string.toDouble())
    }
}
