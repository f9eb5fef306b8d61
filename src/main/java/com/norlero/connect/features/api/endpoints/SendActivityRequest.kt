/*
 * Serializes a band's activity samples for the authenticated connect.send_activity method; each
 * Activity becomes one JSON object in an array stored under activity.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.activity.model.Activity
import com.norlero.connect.features.api.base.BaseRequest
import com.github.salomonbrys.kotson.toJsonArray
import com.google.gson.JsonObject

class SendActivityRequest(
    private val bandId: String,
    private val activityList: List<Activity>
) : BaseRequest() {

    override fun mapping(map: JsonObject) {
        map["band_id"] = bandId

        // An empty list still sends band_id with an empty activity array.
        val list = activityList.map { activity ->
            JsonObject().apply {
                this["date"] = activity.date.formatted()
                this["activity"] = activity.activity
                // Sent as a fraction rather than a percentage, e.g. a battery of 85 becomes 0.85.
                this["battery"] = activity.battery / 100f
                // Charging goes out as the number 1 or 0, not as a JSON boolean.
                this["charging"] = if (activity.charging) 1 else 0
            }
        }.toJsonArray()

        map["activity"] = list
    }

    override val method: String get() = "connect.send_activity"

    override val needsAuthentication: Boolean get() = true

}
