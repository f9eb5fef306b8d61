/*
 * Builds the authenticated connect.send_settings body for a band rather than a phone: band_id sits
 * at the top level, and a nested settings object carries the alert flags, band sensitivity and
 * timezone.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseRequest
import com.github.salomonbrys.kotson.jsonObject
import com.google.gson.JsonObject

class SendSettingsWearerRequest(private val bandId: String,
                                private val alertEnabledOOR: Boolean?,
                                private val alertEnabledLowBattery: Boolean?,
                                private val bandSensitivity: Int?,
                                private val timezone: String) : BaseRequest() {

    override fun mapping(map: JsonObject) {
        map["band_id"] = bandId
        // This request shares its method name with the monitor request, so the body keys (band_id
        // instead of phone_number, plus band_sensitivity) are what set the two apart.
        map["settings"] = jsonObject("alert_enabled_oor" to alertEnabledOOR,
                "alert_enabled_low_battery" to alertEnabledLowBattery,
                "band_sensitivity" to bandSensitivity,
                "timezone" to timezone)
    }

    override val method: String
        get() = "connect.send_settings"
    override val needsAuthentication: Boolean
        get() = true
}
