/*
 * Builds the authenticated "connect.get_settings" call keyed by phone number; the wearer request
 * uses the same method name with "band_id" instead.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseRequest
import com.google.gson.JsonObject

class GetSettingsMonitorRequest(
    private val phoneNumber: String,
) : BaseRequest() {

    override val method: String
        get() = "connect.get_settings"
    override val needsAuthentication = true

    override fun mapping(map: JsonObject) {
        map["phone_number"] = phoneNumber
    }

}
