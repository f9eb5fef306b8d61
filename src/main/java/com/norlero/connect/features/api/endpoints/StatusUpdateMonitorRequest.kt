/*
 * Turns a monitor status report into the authenticated connect.status_update body, with one flat
 * JSON key for each constructor value.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseRequest
import com.norlero.connect.features.api.model.StatusUpdateType
import com.google.gson.JsonObject
import java.util.Date

class StatusUpdateMonitorRequest(private val date: Date,
                                 private val alert: StatusUpdateType,
                                 private val software: String,
                                 private val notes: String?,
                                 private val phoneNumber: String?,
                                 private val maker: String,
                                 private val model: String,
                                 private val os: String,
                                 private val phoneBattery: Int) : BaseRequest() {

    override fun mapping(map: JsonObject) {
        map["date"] = date.formatted()
        // The alert goes out as its value property, not as the enum constant itself.
        map["alert"] = alert.value
        map["software"] = software
        // notes and phoneNumber are nullable but always assigned, so their keys are written even
        // when there is nothing to send.
        map["notes"] = notes
        map["phone_number"] = phoneNumber
        map["device_maker"] = maker
        map["device_model"] = model
        map["device_os_version"] = os
        // phoneBattery goes out as the raw Int; only the wearer request rescales a battery value.
        map["device_battery"] = phoneBattery
    }

    override val method: String
        get() = "connect.status_update"
    override val needsAuthentication: Boolean
        get() = true
}
