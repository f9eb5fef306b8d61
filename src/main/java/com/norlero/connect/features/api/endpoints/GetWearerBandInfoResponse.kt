/*
 * Parses the band-info reply by passing the JSON object under "result" to Result, whose secondary
 * constructor turns the server's string fields into typed values.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseResponse
import com.norlero.connect.features.api.base.date
import com.github.salomonbrys.kotson.nullBool
import com.github.salomonbrys.kotson.nullString
import com.github.salomonbrys.kotson.obj
import com.github.salomonbrys.kotson.string
import com.google.gson.JsonObject

import java.util.Date

class GetWearerBandInfoResponse(map: JsonObject) : BaseResponse(map) {
    val result: Result = Result(map["result"].obj)

    data class Result(val date: Date,
                      val battery: Int,
                      val isPaired: Boolean,
                      val firmware: String?,
                      val software: String?,
                      val btState: Boolean,
                      val charging: Boolean?) {
        // A battery value that does not parse as an integer gives 0, so "85" gives 85 and "" gives
        // 0. bb_is_paired is true only for "true" and bt_state only for "On", both in any letter
        // case. A missing bt_state gives false through Kotlin's null-aware equals.
        constructor(map: JsonObject) :
                this(map["date"].date,
                        map["battery"].string.toIntOrNull() ?: 0,
                        map["bb_is_paired"].string.equals("true", true),
                        map["firmware"].nullString,
                        map["software"].nullString,
                        map["bt_state"].nullString.equals("On", true),
                        map["charging"].nullBool)
    }
}
