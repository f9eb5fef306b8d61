/*
 * Authenticated "connect.push_token" call that sends the token, phone number, device type and app
 * name as four string parameters.
 */
package com.norlero.connect.features.api.endpoints

import com.norlero.connect.features.api.base.BaseRequest
import com.google.gson.JsonObject

class PushTokenRequest(
        private val token: String,
        private val phoneNumber: String,
        private val deviceType: String,
        private val app: String
) : BaseRequest() {
    override fun mapping(map: JsonObject) {
        map["token"] = token
        map["phone_number"] = phoneNumber
        // The device type goes out under the key "type", not "device_type".
        map["type"] = deviceType
        map["app"] = app
    }

    override val method = "connect.push_token"

    override val needsAuthentication = true
}
