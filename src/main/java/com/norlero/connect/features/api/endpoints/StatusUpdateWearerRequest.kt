/*
 * Writes a wearer status report as a flat, authenticated connect.status_update body. Most values
 * are copied to keys one to one; the band battery is rescaled, and activity is omitted when null.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseRequest
import com.norlero.connect.features.api.model.StatusUpdateType
import com.google.gson.JsonObject
import java.util.Date

class StatusUpdateWearerRequest(private val date: Date,
                                private val battery: Int,
                                private val charging: Boolean,
                                internal val alert: StatusUpdateType,
                                private val firmware: String,
                                private val software: String,
                                private val uptime: Int,
                                private val isBandPaired: Boolean,
                                private val bluetoothState: String,
                                private val notes: String?,
                                private val bandId: String?,
                                private val latitude: Double?,
                                private val longitude: Double?,
                                private val activity: Int?,
                                private val maker: String,
                                private val model: String,
                                private val os: String,
                                private val phoneBattery: Int) : BaseRequest() {

    override fun mapping(map: JsonObject) {
        map["date"] = date.formatted()
        // battery percentage is sent as a fraction
        map["battery"] = battery / 100f
        map["charging"] = charging
        map["alert"] = alert.value
        map["firmware"] = firmware
        map["software"] = software
        // uptime is sent as the raw Int, with no unit conversion.
        map["uptime"] = uptime
        map["bb_is_paired"] = isBandPaired
        map["bb_state"] = bluetoothState
        map["notes"] = notes
        map["band_id"] = bandId
        map["lat"] = latitude
        map["lng"] = longitude
        // Only activity is skipped when null; the other nullable values (notes, band_id, lat, lng)
        // still get their keys.
        if (activity != null) {
            map["activity"] = activity
        }
        map["device_maker"] = maker
        map["device_model"] = model
        map["device_os_version"] = os
        // phoneBattery is sent unscaled, unlike battery above.
        map["device_battery"] = phoneBattery
    }

    override val method: String
        get() = "connect.status_update"
    override val needsAuthentication: Boolean
        get() = true
}
