/*
 * Builds a "connect.register_monitor" call with name and phone_number; needsAuthentication is not
 * overridden, so it inherits BaseRequest's value.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseRequest
import com.google.gson.JsonObject

class RegisterMonitorRequest(
        private val name: String,
        private val phoneNumber: String
) : BaseRequest() {

    override val method: String = "connect.register_monitor"

    override fun mapping(map: JsonObject) {
        map["name"] = name
        map["phone_number"] = phoneNumber
    }

}
