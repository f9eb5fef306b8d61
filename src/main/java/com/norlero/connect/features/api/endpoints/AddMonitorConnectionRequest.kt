/*
 * Describes the authenticated connect.add_monitor_to_wearer call, which writes its three
 * constructor values into the request JSON under snake_case keys.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseRequest
import com.google.gson.JsonObject

class AddMonitorConnectionRequest(private val bandId: String,
                                  private val monitorPhoneNumber: String,
                                  private val monitorName: String
) : BaseRequest() {

    override val method get() = METHOD

    override val needsAuthentication get() = true

    /**
     * Values are written as given, with no check on the band id or the phone number format.
     */
    override fun mapping(map: JsonObject) {
        map["band_id"] = bandId
        map["monitor_phone_number"] = monitorPhoneNumber
        map["monitor_name"] = monitorName
    }

    companion object {
        private const val METHOD = "connect.add_monitor_to_wearer"
    }
}
