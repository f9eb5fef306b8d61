/*
 * Parses the "result" object of a settings reply into four nullable values, a shape shared by the
 * monitor and wearer settings calls.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseResponse
import com.github.salomonbrys.kotson.nullBool
import com.github.salomonbrys.kotson.nullInt
import com.github.salomonbrys.kotson.obj
import com.google.gson.JsonObject

class GetSettingsResponse(map: JsonObject) : BaseResponse(map) {

    val result: Result = Result(map["result"].obj)

    class Result(
        val alertEnabledOOR: Boolean?,
        val alertEnabledLowBattery: Boolean?,
        val bandSensitivity: Int?,
        val isAccountDisabled: Boolean?
    ) {
        // Each field uses a Kotson null accessor, so a JSON null becomes null rather than false or
        // 0, and code reading these values has to handle null separately from a real false or
        // zero.
        constructor(map: JsonObject) : this(
            alertEnabledOOR = map["alert_enabled_oor"].nullBool,
            alertEnabledLowBattery = map["alert_enabled_low_battery"].nullBool,
            bandSensitivity = map["band_sensitivity"].nullInt,
            isAccountDisabled = map["is_account_disabled"].nullBool
        )
    }

}
