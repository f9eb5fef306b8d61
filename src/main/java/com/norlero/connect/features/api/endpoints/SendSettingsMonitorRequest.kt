/*
 * Serialises a monitor's settings into the authenticated connect.send_settings body, with the
 * phone number at the top level and the alert flags and timezone nested under settings.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseRequest
import com.github.salomonbrys.kotson.jsonObject
import com.google.gson.JsonObject

class SendSettingsMonitorRequest(private val phoneNumber: String,
                                 private val alertEnabledOOR: Boolean?,
                                 private val alertEnabledLowBattery: Boolean?,
                                 private val timezone: String) : BaseRequest() {

    override fun mapping(map: JsonObject) {
        map["phone_number"] = phoneNumber
        // The nullable flags always get a key here, even when null; the wearer status request's
        // activity field, by contrast, is left out when null.
        map["settings"] = jsonObject("alert_enabled_oor" to alertEnabledOOR,
                "alert_enabled_low_battery" to alertEnabledLowBattery,
                "timezone" to timezone)
    }

    override val method: String
        get() = "connect.send_settings"
    override val needsAuthentication: Boolean
        get() = true
}
