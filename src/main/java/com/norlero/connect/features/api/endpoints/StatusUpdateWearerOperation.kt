/*
 * Collects a wearer-side status report and passes every argument, in the same order, to
 * StatusUpdateWearerRequest. The report covers band battery and charging, alert type, firmware and
 * software, uptime, Bluetooth pairing and state, and optional notes, band id, location and
 * activity, plus the phone's maker, model, OS and battery. The reply is parsed into the
 * StatusUpdateResponse shared with the monitor report.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseOperation
import com.norlero.connect.features.api.model.StatusUpdateType
import com.google.gson.JsonObject
import java.util.Date

class StatusUpdateWearerOperation(date: Date,
                                  battery: Int,
                                  charging: Boolean,
                                  alert: StatusUpdateType,
                                  firmware: String,
                                  software: String,
                                  uptime: Int,
                                  isBandPaired: Boolean,
                                  bluetoothState: String,
                                  notes: String?,
                                  bandId: String?,
                                  latitude: Double?,
                                  longitude: Double?,
                                  activity: Int?,
                                  maker: String,
                                  model: String,
                                  os: String,
                                  phoneBattery: Int) :
        BaseOperation<StatusUpdateWearerRequest, StatusUpdateResponse>() {

    /**
     * Arguments are positional, and several neighbours share a type (latitude and longitude;
     * maker, model and os), so reordering them would swap values without a compile error.
     */
    override val request: StatusUpdateWearerRequest = StatusUpdateWearerRequest(date, battery, charging, alert, firmware, software, uptime, isBandPaired, bluetoothState, notes, bandId, latitude, longitude, activity, maker, model, os, phoneBattery)

    override fun mapToResponse(map: JsonObject): StatusUpdateResponse = StatusUpdateResponse(map)
}
