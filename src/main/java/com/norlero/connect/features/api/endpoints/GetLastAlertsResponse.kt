/*
 * Wraps the alert-list reply, turning each entry of result.alerts into an Alert through mapToAlert
 * and keeping the array order.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.alert.model.Alert
import com.norlero.connect.features.api.base.BaseResponse
import com.github.salomonbrys.kotson.array
import com.github.salomonbrys.kotson.obj
import com.google.gson.JsonObject

class GetLastAlertsResponse(map: JsonObject, wearerId: Long) : BaseResponse(map) {

    val result: Result = Result(map["result"].obj, wearerId)

    class Result(val alerts: List<Alert>) {
        // The JSON carries no wearer id, so the caller's value is applied to every alert; the
        // wearer-side operation passes 0.
        constructor(map: JsonObject, wearerId: Long) : this(
            alerts = map["alerts"].array.map { mapToAlert(it.obj, wearerId) }
        )
    }

}
