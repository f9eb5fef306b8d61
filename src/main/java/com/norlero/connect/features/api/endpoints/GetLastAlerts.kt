/*
 * Converts one alert JSON object into an Alert; the wearer id comes from the caller, because this
 * code never reads it from the alert object.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.alert.model.Alert
import com.norlero.connect.features.alert.model.AlertState
import com.norlero.connect.features.alert.model.AlertType
import com.norlero.connect.features.api.base.nullDate
import com.github.salomonbrys.kotson.int
import com.github.salomonbrys.kotson.long
import com.github.salomonbrys.kotson.nullString
import com.github.salomonbrys.kotson.string
import com.google.gson.JsonObject

/**
 * The numeric alert_type is used as an index into AlertType.values, while alert_state is looked up
 * by name; both dates and both cleared-by fields use nullable accessors, so each of them may be
 * null in the result.
 */
fun mapToAlert(map: JsonObject, wearerId: Long): Alert =
    Alert(
        alertId = map["alert_id"].long,
        wearerId = wearerId,
        type = AlertType.values[map["alert_type"].int],
        state = AlertState.valueOf(map["alert_state"].string),
        creationDate = map["date_created"].nullDate,
        clearedByPhone = map["cleared_by"].nullString,
        clearedByName = map["cleared_by_name"].nullString,
        clearedDate = map["date_cleared"].nullDate
    )
