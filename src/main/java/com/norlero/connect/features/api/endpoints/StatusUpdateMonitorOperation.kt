/*
 * Packages a status report from the monitoring phone. The date, alert type, software string,
 * optional notes and phone number, and the device maker, model, OS and battery go unchanged to
 * StatusUpdateMonitorRequest. The reply is parsed into StatusUpdateResponse, whose result exposes
 * the optional debug flags.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseOperation
import com.norlero.connect.features.api.model.StatusUpdateType
import com.google.gson.JsonObject
import java.util.Date

class StatusUpdateMonitorOperation(date: Date,
                                   alert: StatusUpdateType,
                                   software: String,
                                   notes: String?,
                                   phoneNumber: String?,
                                   maker: String,
                                   model: String,
                                   os: String,
                                   phoneBattery: Int) :
        BaseOperation<StatusUpdateMonitorRequest, StatusUpdateResponse>() {

    override val request: StatusUpdateMonitorRequest = StatusUpdateMonitorRequest(date, alert, software, notes, phoneNumber, maker, model, os, phoneBattery)

    override fun mapToResponse(map: JsonObject): StatusUpdateResponse = StatusUpdateResponse(map)
}
